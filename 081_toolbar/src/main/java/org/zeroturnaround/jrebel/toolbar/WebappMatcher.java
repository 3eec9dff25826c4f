/*
 * Decides whether a servlet context and request satisfy some condition.
 */
package org.zeroturnaround.jrebel.toolbar;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

public interface WebappMatcher {
    boolean matches(ServletContext ctx, HttpServletRequest req) throws Exception;
}
