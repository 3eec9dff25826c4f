/*
 * Builds change watchers and lookup helpers for a classpath root URL. They combine the root
 * itself, when it is a file URL, with the sources that the integration factory maps onto that URL.
 * buildWatcher watches class files but passes on only those whose bytes mention the JPA Entity
 * annotation descriptor. getRebelClasses lists class names from those sources, and getRootWithFile
 * redirects a root to the source directory that actually holds a file.
 */
package org.zeroturnaround.jrebel.integration.global.eclipselink;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.zeroturnaround.javarebel.RebelSource;
import org.zeroturnaround.javarebel.RebelXmlIntegrationFactory;
import org.zeroturnaround.javarebel.support.ResourceUtils;
import org.zeroturnaround.javarebel.watcher.ClassFilePathFilter;
import org.zeroturnaround.javarebel.watcher.DirWatcher;
import org.zeroturnaround.javarebel.watcher.MultiPathFilter;
import org.zeroturnaround.javarebel.watcher.MultiWatcher;
import org.zeroturnaround.javarebel.watcher.PathFilter;
import org.zeroturnaround.javarebel.watcher.RebelSourcePathFilter;
import org.zeroturnaround.javarebel.watcher.ResourceByteFilter;
import org.zeroturnaround.javarebel.watcher.Watcher;

public class WlpUtil {
	private static final PathFilter classFilePathFilter = new ClassFilePathFilter();
	private static final ResourceByteFilter entityClassFilter = new EntityClassFilter();

	public static Watcher buildWatcher(URL url) {
		List<Watcher> watchers = new ArrayList<Watcher>();

		// Only a file URL gets a watcher on its own directory; any other root is covered by its
		// mapped sources alone.
		if (ResourceUtils.isFileURL(url)) {
			File f = ResourceUtils.getFile(url);
			watchers.add(DirWatcher.make(f, classFilePathFilter, entityClassFilter, true));
		}

		RebelSource[] sources = RebelXmlIntegrationFactory.getInstance().getRebelClassPathSources(url);
		if (sources != null) {
			for (RebelSource rs : sources) {
				// Each source's filter requires both a class-file path and a path the source
				// itself accepts.
				watchers.add(DirWatcher.make(rs.getDir(), MultiPathFilter.make(classFilePathFilter, new RebelSourcePathFilter(rs)), entityClassFilter, true));
			}
		}

		return MultiWatcher.make(watchers);
	}

	public static Set<String> getRebelClasses(URL url) {
		Set<String> result = new HashSet<String>();

		RebelSource[] sources = RebelXmlIntegrationFactory.getInstance().getRebelClassPathSources(url);
		if (sources != null) {
			for (RebelSource rs : sources) {
				for (String s : rs.getAllPaths()) {
					if (s.endsWith(".class")) {
						// Strips the six-character ".class" suffix and turns slashes into dots, so
						// "com/foo/Bar.class" becomes "com.foo.Bar".
						result.add(s.substring(0, s.length() - 6).replace('/', '.'));
					}
				}
			}
		}

		return result;
	}

	public static URL getRootWithFile(URL root, String file) {
		RebelSource[] sources = RebelXmlIntegrationFactory.getInstance().getRebelClassPathSources(root);
		if (sources != null) {
			for (RebelSource rs : sources) {
				// The first source that accepts the path and has the file on disk wins. A URL
				// conversion failure moves on to the next source, and with no match the original
				// root is returned.
				if (rs.acceptPath(file)) {
					if (new File(rs.getDir(), file).exists()) {
						try {
							return rs.getDir().toURI().toURL();
						}
						catch (MalformedURLException e) {
							// ignore
						}
					}
				}
			}
		}
		return root;
	}

	private static class EntityClassFilter implements ResourceByteFilter {
		public boolean accept(String path, byte[] bytes) {
			if (path.endsWith(".class")) {
				try {
					// ISO-8859-1 maps each byte to exactly one char, so the descriptor matches the
					// raw constant-pool bytes.
					String s = new String(bytes, "ISO-8859-1");
					return s.contains("Ljavax/persistence/Entity;");
				}
				catch (UnsupportedEncodingException e) {
					throw new IllegalStateException(e);
				}
			}
			// Paths that are not class files are always rejected.
			return false;
		}
	}
}
