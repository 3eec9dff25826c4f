/*
 * Base class for toolbar request handlers. Subclasses implement doHandle and callers use handle,
 * which logs any exception, resets the response and answers with status 500 and the stack trace as
 * the body.
 */
package org.zeroturnaround.jrebel.toolbar.components;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;

public abstract class ToolbarComponent {

    /**
     * Logger shared by the toolbar components.
     */
    protected final static Logger logger = LoggerFactory.getLogger("XRebel");

    public void handle(HttpServletRequest req, HttpServletResponse resp, String[] params) {
        try {
            doHandle(req, resp, params);
        } catch (Exception e) {
            logger.error(e);
            try {
                // Resetting drops headers and buffered output already produced, so the stack trace
                // is not appended to a half-written body.
                resp.reset();
                resp.setStatus(500);
                e.printStackTrace(resp.getWriter());
            } catch (IOException e1) {
                // never mind it
            }
        }
    }

    protected abstract void doHandle(HttpServletRequest req, HttpServletResponse resp, String[] params) throws Exception;

}
