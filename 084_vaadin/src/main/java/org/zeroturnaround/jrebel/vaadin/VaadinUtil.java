/*
 * Returns a copy of a class set without AppShellConfigurator, matched by class name; the input set
 * is left unchanged.
 */
package org.zeroturnaround.jrebel.vaadin;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class VaadinUtil {

	public static Set<Class> filterAppShellConfigurator(Set<Class> classes) {
		Set<Class> set = new HashSet<>(classes);
		for (Iterator<Class> it = set.iterator(); it.hasNext();) {
			Class clazz = it.next();
			if ("com.vaadin.flow.component.page.AppShellConfigurator".equals(clazz.getName())) {
				it.remove();
			}
		}
		return set;
	}

}
