/*
 * Renders arbitrary objects as short HTML-escaped text and builds reference keys for a
 * session-data tree. toValue and toHalfDesc share one flow: a NULL marker, a class summary for
 * anything isDirectObject rejects, and otherwise toString cut to length and escaped, with only
 * toValue adding an identity hash. formatToRef and formatFromRef are inverse encodings of string
 * keys, and split undoes the "//" joining of key paths.
 */
package org.zeroturnaround.jrebel.toolbar.providers.session;

import java.lang.reflect.Array;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.util.MiscUtil;

public class DataUtil {

	protected static final Logger logger = LoggerFactory.getLogger("XRebel");
	/**
	 * formatToRef rewrites each of these as ";/" + char code + ";", so "a/b" becomes "a;/47;b" and
	 * encoded keys hold none of these characters raw.
	 */
	private static char[] toHide = { '/', '\'', '"' };

	public static String toValue(Object o) {
		if (o == null) {
			return "<i>NULL</i>";
		}

		// Arrays, non-empty maps and collections, and other non-direct types never have toString
		// called; an int[] of length 3, for example, shows as int[3]@ plus its identity hash in
		// hex.
		if (!isDirectObject(o)) {
			if (o.getClass().isArray()) {
				return getClassName(o.getClass().getComponentType()) + "["
						+ Array.getLength(o) + "]" + "@"
						+ Integer.toHexString(System.identityHashCode(o));
			} else {
				return getClassName(o.getClass()) + "@"
						+ Integer.toHexString(System.identityHashCode(o));
			}
		}

		try {
			String value = o.toString();
			if (value == null) {
				value = getClassName(o.getClass()) + "@"
						+ Integer.toHexString(System.identityHashCode(o));
			} else if (value.length() > 70) {
				value = value.substring(0, 60) + ".. [" + value.length() + "]";
			}
			// The String check comes before the empty check, so an empty String still shows as a
			// pair of quotes.
			if (o instanceof String) {
				return "\"" + escape(value) + "\"";
			} else if (value.length() == 0) {
				return getClassName(o.getClass()) + "@"
						+ Integer.toHexString(System.identityHashCode(o));
			} else {
				return escape(value);
			}

		} catch (RuntimeException e) {
			logger.trace("Some problem with " + MiscUtil.identityToString(o), e);
			return getClassName(o.getClass()) + "@"
					+ Integer.toHexString(System.identityHashCode(o));
		}
	}

	/**
	 * Same flow as toValue, but each fallback is the bare class name with no identity hash.
	 */
	public static String toHalfDesc(Object o) {
		if (o == null) {
			return "<i>NULL</i>";
		}

		if (!isDirectObject(o)) {
			if (o.getClass().isArray()) {
				return getClassName(o.getClass().getComponentType()) + "["
						+ Array.getLength(o) + "]";
			} else {
				return getClassName(o.getClass());
			}
		}

		try {
			String value = o.toString();
			if (value == null) {
				value = getClassName(o.getClass());
			} else if (value.length() > 70) {
				value = value.substring(0, 60) + ".. [" + value.length() + "]";
			}
			if (o instanceof String) {
				return "\"" + escape(value) + "\"";
			} else if (value.length() == 0) {
				return getClassName(o.getClass());
			} else {
				return escape(value);
			}

		} catch (RuntimeException e) {
			logger.trace("Some problem with " + MiscUtil.identityToString(o), e);
			return getClassName(o.getClass());
		}
	}

	/**
	 * Strings serve as their own encoded key, other objects get "r/" plus the identity hash in
	 * decimal, and null maps to "r/0".
	 */
	public static String toRef(Object o) {

		if (o == null)
			return "r/0";

		if (o instanceof String) {
			return formatToRef((String) o);
		}

		return "r/" + System.identityHashCode(o);
	}

	public static String formatToRef(String key) {
		for (int i = 0; i < toHide.length; i++) {
			key = key.replace("" + toHide[i], ";/" + (int) toHide[i] + ";");
		}
		return key;
	}

	public static String formatFromRef(String key) {
		for (int i = 0; i < toHide.length; i++) {
			key = key.replace(";/" + (int) toHide[i] + ";", "" + toHide[i]);
		}
		return key;
	}

	/**
	 * Drops the package prefix, so java.util.HashMap gives HashMap; classes with no package or an
	 * empty package name keep the full name.
	 */
	public static String getClassName(Class<?> c) {
		String name = c.getName();
		Package p = c.getPackage();
		if (p != null && p.getName().length() > 0) {
			return name.substring(p.getName().length() + 1);
		} else {
			return name;
		}
	}

	public static int getNvlLength(Object children) {
		return children == null ? 0 : Array.getLength(children);
	}

	/**
	 * Ampersands are replaced first so that the entities added by the later replacements are not
	 * escaped again.
	 */
	private static String escape(String s) {
		return s.replace("&", "&amp;").replace("\"", "&quot;")
				.replace("<", "&lt;").replace(">", "&gt;");
	}

	public static boolean isDirectObject(Object o) {
		return o == null || isDirect(o.getClass())
				|| o.getClass() == Object.class
				|| (o instanceof Map && ((Map<?, ?>) o).size() == 0)
				|| (o instanceof Collection && ((Collection<?>) o).size() == 0);
	}

	public static boolean isDirect(Type t) {
		return t == String.class || t == Boolean.class || t == Byte.class
				|| t == Character.class || t == Short.class
				|| t == Integer.class || t == Long.class || t == Double.class
				|| t == Float.class || t == Class.class;
	}

	/**
	 * Empty segments are dropped, so "//a////b" gives [a, b]; a single '/' inside a segment is
	 * kept.
	 */
	public static String[] split(String s) {
		if (s == null)
			return null;
		String[] split = s.split("//");
		List<Object> parts = new ArrayList<Object>();
		for (int i = 0; i < split.length; i++) {
			if (split[i].length() > 0) {
				parts.add(split[i]);
			}
		}
		return parts.toArray(new String[parts.size()]);
	}
}
