/*
 * Matches when the context's display name from getServletContextName equals the name given at
 * construction; the comparison is case-sensitive and a context without a name never matches.
 */
package org.zeroturnaround.jrebel.toolbar;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

public class WebappNameMatcher implements WebappMatcher {

    private final String name;

    public WebappNameMatcher(String name) {
        this.name = name;
    }

    public boolean matches(ServletContext ctx, HttpServletRequest req) throws Exception {
        String ctxName = ctx.getServletContextName();
        if (ctxName != null && ctxName.equals(name)) {
            return true;    
        }
        return false;
    }

    public String toString() {
        return String.format("WebappNameMatcher('%s')", name);    
    }
}
