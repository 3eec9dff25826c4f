/*
 * Recursively walks class directories and collects fully qualified class names into one
 * insertion-ordered set, building each name from the subdirectory path joined with dots. When a
 * RebelSource is given, each class file's path relative to the root URL must pass acceptPath
 * before it is added. Names already collected skip that check. Results build up across scan calls
 * on the same instance.
 */
package org.zeroturnaround.jrebel.grails2.util;

import java.io.File;
import java.net.MalformedURLException;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.RebelSource;

public class ClasspathScanner {

	protected static final Logger log = LoggerFactory.getLogger("Grails2");

	/**
	 * Keeps discovery order, and collapses a name seen in several directories into one entry.
	 */
	private LinkedHashSet<String> classNames = new LinkedHashSet<String>();

	public void scan(RebelSource rebelSource) {
		scanRebelSource(rebelSource, rebelSource.getDir());
	}

	public void scan(Collection<File> dirs) {
		for (File dir : dirs) {
			scanRebelSource(null, dir);
		}
	}

	protected void scanRebelSource(File dir) {
		scanRebelSource(null, dir);
	}

	protected void scanRebelSource(RebelSource rebelSource, File dir) {
		String rootUrl = null;
		try {
			// If this fails, rootUrl stays null and every class in this directory is added without
			// filtering.
			rootUrl = dir.toURI().toURL().toString();
		}
		catch (MalformedURLException e) {
			log.error(e);
		}
		scanDir(dir, "", rootUrl, rebelSource);
	}

	protected void scanDir(File dir, String prefix, String rootUrl, RebelSource rebelSource) {
		File[] files = dir.listFiles();
		// listFiles returns null for a non-directory or an I/O error, so such a directory adds
		// nothing.
		if (files == null) {
			return;
		}
		for (int i = 0; i < files.length; i++) {
			File file = files[i];
			if (file.isDirectory()) {
				// For example, directory com/foo gives prefix "com.foo.", so Bar.class becomes
				// com.foo.Bar.
				scanDir(file, prefix + file.getName() + ".", rootUrl, rebelSource);
			} else {
				if (file.getName().endsWith(".class")) {
					String className = file.getName().substring(0, file.getName().length() - ".class".length());
					boolean classAdded = false;
					String fullClassName = prefix + className;
					if (rebelSource != null && rootUrl != null) {
						String fileUrl = null;
						String resourceName = null;
						try {
							fileUrl = file.toURI().toURL().toString();
							// path of the class file relative to the root directory
							resourceName = fileUrl.substring(rootUrl.length(), fileUrl.length());
						}
						catch (MalformedURLException e) {
							log.error(e);
						}
						if (!classNames.contains(fullClassName)) {
							if (log.isTraceEnabled()) {
								log.trace("Checking if resource " + resourceName + " from root URL " + rootUrl + " is accepted");
							}
							// A null resourceName, left by a failed URL conversion, counts as
							// accepted.
							if (resourceName != null && !rebelSource.acceptPath(resourceName)) {
								log.trace("Resource from rebel source rejected: {}", file.getAbsolutePath());
							} else {
								classNames.add(fullClassName);
								classAdded = true;
							}
						}
					} else {
						classNames.add(fullClassName);
						classAdded = true;
					}
					if (classAdded && log.isTraceEnabled()) {
						log.trace("Found class: " + prefix + className + " from " + file.getAbsolutePath());
					}
				}
			}
		}
	}

	/**
	 * A read-only view, so it shows classes added by later scans.
	 */
	public Set<String> getClassNames() {
		return Collections.unmodifiableSet(classNames);
	}

}
