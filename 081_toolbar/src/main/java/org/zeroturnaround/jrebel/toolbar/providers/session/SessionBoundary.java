/*
 * Describes what a snapshot walk leaves out: a static class list and two interface hierarchies
 * shared by all instances, plus, for each instance, the session and its servlet context.
 */
package org.zeroturnaround.jrebel.toolbar.providers.session;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpSession;

public class SessionBoundary {

	private static final List<Class<?>> filteredClasses = new ArrayList<Class<?>>();
	private static final Class<?>[] filteredHierarchies = { HttpSession.class, ServletContext.class };

	/**
	 * Built during class initialization after the static lists, so the class list is filled before
	 * any static accessor runs; this instance excludes no objects.
	 */
	public static final SessionBoundary NONE = new SessionBoundary(null);

	private final List<Object> filteredObjects;

	public SessionBoundary(HttpSession session) {
		// the shared class list is filled only once
		if (filteredClasses.isEmpty()) {
			filteredClasses.add(Class.class);
			filteredClasses.add(ClassLoader.class);
			filteredClasses.add(UniqueChecker.class);
			filteredClasses.add(ObjectGraphSnapshot.class);
			filteredClasses.add(SessionDataProvider.class);
			filteredClasses.add(SessionPreference.class);
		}

		filteredObjects = new ArrayList<Object>();
		if (session != null) {
			filteredObjects.add(session);
			filteredObjects.add(session.getServletContext());
		}
	}

	public List<Object> filteredObjects() {
		return filteredObjects;
	}

	/**
	 * Relies on Class and ClassLoader being the first two entries added, and returns a view of the
	 * shared list.
	 */
	public static List<Class<?>> filteredClassesExceptClassAndCL() {
		return filteredClasses.subList(2,filteredClasses.size());
	}

	public static List<Class<?>> filteredClasses() {
		return filteredClasses;
	}

	public static Class<?>[] filteredHierarchies() {
		return filteredHierarchies;
	}
}
