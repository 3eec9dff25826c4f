/*
 * Looks up a widget file in the directories that rebel.xml maps to a jar and, when the file is
 * there, wraps it so its size and content are read straight from disk. The private constructor
 * means the static lookup is the only way to get an instance.
 */
package org.zeroturnaround.jrebel.hybris;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.RebelSource;
import org.zeroturnaround.javarebel.RebelXmlIntegrationFactory;
import org.zeroturnaround.javarebel.StopWatch;

public class RebelPageDefinition {

	private static final Logger jrLogger = LoggerFactory.getLogger(HybrisPlugin.PRODUCT_PREFIX);

	private final File target;

	private RebelPageDefinition(File target) {
		this.target = target;
	}

	public long getSize() {
		// Reads the current file length, so a file edited since the lookup reports its new size.
		return target.length();
	}

	public InputStream getInputStream() {
		try {
			return new FileInputStream(target);
		} catch (FileNotFoundException e) {
			// Rethrown unchecked, so callers such as injected bytecode need no checked handling if
			// the file vanished after lookup.
			throw new RuntimeException(e);
		}
	}
	
	public static RebelPageDefinition getRebelWidgetDefinition(File jar, String widgetFilename) {

		// Times the lookup; the finally block stops it on every exit path.
		StopWatch sw = jrLogger.createStopWatch(HybrisPlugin.PRODUCT_PREFIX + "#getRebelWidgetDefinition");

		try
		{
			RebelSource rs[] = RebelXmlIntegrationFactory
					.getInstance()
					.getRebelClassPathSources(jar);

			// The first source whose path filter accepts the name and whose directory holds the
			// file wins; no sources or no match yields null, letting callers fall back to the jar.
			if (rs != null) {
				for (RebelSource r : rs) {
					File f = new File(r.getDir(), widgetFilename);
					if (r.acceptPath(widgetFilename) && f.exists()) {
						jrLogger.info("Loading widget from {}", f);
						return new RebelPageDefinition(f);
					}
				}
			}
			return null;
		}
		finally {
			sw.stop();
		}
	}

}
