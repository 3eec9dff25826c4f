package com.talnolio.javarebel;

import org.zeroturnaround.bundled.org.apache.commons.lang.StringUtils;

public final class PathUtils {

	/**
	 * @return Parent path of the given path.
	 */
	public static String parentPath(String path) {
		return StringUtils.substringBeforeLast(StringUtils.stripEnd(path, "/"), "/");
	}

	/**
	 * @return Last segment of the given path.
	 */
	public static String lastSegment(String path) {
		return StringUtils.substringAfterLast(StringUtils.stripEnd(path, "/"), "/");
	}

	public static String trimTrailingSlashes(String path) {
		return StringUtils.stripEnd(path, "/");
	}

}
