/*
 * Collects the names of `${...}` placeholders found in selected attributes of an XML document, and
 * derives project ids from the names that begin with the `rebel.projectpath.` prefix. The
 * constructor parses the content at once, walking fixed element paths under the root and reading
 * one attribute from each element it reaches. Every match goes into one shared set, which both
 * getters read.
 */
package com.talnolio.jrebel.configuration;

import com.talnolio.jrebel.remoting.util.XmlUtil;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import nanoxml.XMLElement;

import org.apache.commons.lang3.StringUtils;

public class ProjectIdsExtractor {
	public static final String REBEL_PROJECTPATH_PREFIX = "rebel.projectpath.";
	private static final String XML_ELEMENT_WAR = "war";
	private static final String XML_ATTRIBUTE_WAR_FILE = "file";
	private static final String XML_ATTRIBUTE_WAR_DIR = "dir";
	private static final String XML_ELEMENT_CLASSPATH = "classpath";
	private static final String XML_ELEMENT_DIR = "dir";
	private static final String XML_ELEMENT_JAR = "jar";
	private static final String XML_ELEMENT_JARSET = "jarset";
	private static final String XML_ELEMENT_DIRSET = "dirset";
	private static final String XML_ELEMENT_WEB = "web";
	private static final String XML_ELEMENT_WEB_LINK = "link";
	private static final String XML_ATTRIBUTE_NAME = "name";
	private static final String XML_ATTRIBUTE_BASEDIR = "dir";
	/**
	 * Group 1 is the text between `${` and the first `}`, so "${a}/${b}" yields a and b, and "${}"
	 * yields an empty name.
	 */
	private static final Pattern VARIABLE_PATTERN = Pattern.compile("\\$\\{([^}]*)\\}");

	private final Set<String> variables = new HashSet<>();
	private final String content;

	public ProjectIdsExtractor(String content) {
		this.content = content;
		parse();
	}

	/**
	 * Returns the field itself rather than a copy, so a caller's changes show up here and in
	 * getProjectIds.
	 */
	public Set<String> getVariables() {
		return variables;
	}

	/**
	 * Builds a fresh set on each call; for example, "rebel.projectpath.core" gives "core", and
	 * names without the prefix are skipped.
	 */
	public Set<String> getProjectIds() {
		Set<String> projectIds = new HashSet<>(variables.size());
		for (String variable : variables) {
			if (variable.startsWith(REBEL_PROJECTPATH_PREFIX)) {
				projectIds.add(variable.substring(REBEL_PROJECTPATH_PREFIX.length()));
			}
		}
		return projectIds;
	}

	private void parse() {
		XMLElement doc = XmlUtil.parse(content);
		// extract from name=..
		extractVarsFromTags(doc, XML_ATTRIBUTE_NAME, Arrays.asList(XML_ELEMENT_CLASSPATH, XML_ELEMENT_DIR));
		extractVarsFromTags(doc, XML_ATTRIBUTE_NAME, Arrays.asList(XML_ELEMENT_CLASSPATH, XML_ELEMENT_JAR));
		// extract from dir=..
		extractVarsFromTags(doc, XML_ATTRIBUTE_BASEDIR, Arrays.asList(XML_ELEMENT_CLASSPATH, XML_ELEMENT_DIRSET));
		// extract from dir=..
		extractVarsFromTags(doc, XML_ATTRIBUTE_BASEDIR, Arrays.asList(XML_ELEMENT_CLASSPATH, XML_ELEMENT_JARSET));
		// extract from war tags
		extractVarsFromTags(doc, XML_ATTRIBUTE_WAR_DIR, Collections.singletonList(XML_ELEMENT_WAR));
		extractVarsFromTags(doc, XML_ATTRIBUTE_WAR_FILE, Collections.singletonList(XML_ELEMENT_WAR));
		// extract from web/link/name=..
		extractVarsFromTags(doc, XML_ATTRIBUTE_NAME, Arrays.asList(XML_ELEMENT_WEB, XML_ELEMENT_WEB_LINK, XML_ELEMENT_DIR));
		extractVarsFromTags(doc, XML_ATTRIBUTE_NAME, Arrays.asList(XML_ELEMENT_WEB, XML_ELEMENT_WEB_LINK, XML_ELEMENT_JAR));
	}

	/**
	 * Each level takes the first tag name, visits every child of root with that name, and passes
	 * the rest of the path down. When the path is empty, it reads attrName on the element it
	 * reached. For example, [classpath, dir] reads name on each dir under each classpath directly
	 * below the document root.
	 */
	private void extractVarsFromTags(final XMLElement root, final String attrName, final List<String> tags) {
		if (root == null) {
			return;
		}
		if (tags.isEmpty()) {
			extractVarsFromAttribute(root, attrName);
		}
		else {
			String name = tags.get(0);
			XMLElement[] elements = XmlUtil.getChildElements(root, name);
			for (XMLElement element : elements) {
				extractVarsFromTags(element, attrName, tags.subList(1, tags.size()));
			}
		}
	}

	private void extractVarsFromAttribute(final XMLElement element, final String attrName) {
		if (element == null) {
			return;
		}
		String value = XmlUtil.getAttribute(element, attrName);
		addVariables(value);
	}

	private void addVariables(String s) {
		// A missing or blank attribute adds nothing.
		if (StringUtils.isBlank(s)) {
			return;
		}
		Matcher matcher = VARIABLE_PATTERN.matcher(s);
		int start = 0;
		// Searching again from the previous match's end means matches never overlap and each
		// placeholder is counted once.
		while (matcher.find(start)) {
			String variable = matcher.group(1);
			variables.add(variable);
			start = matcher.end();
		}
	}
}
