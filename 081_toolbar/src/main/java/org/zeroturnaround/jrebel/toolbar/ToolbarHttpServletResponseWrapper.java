/*
 * Wraps a servlet response so that the output stream or writer the application asks for is a proxy
 * carrying an HTML snippet that loads the dev toolbar scripts. It also drops every attempt to set
 * Content-Length, whether through setContentLength, setContentLengthLong or any of the four header
 * setters. The snippet makes the body longer than whatever length the application computed, so a
 * passed-through length would be wrong.
 */
package org.zeroturnaround.jrebel.toolbar;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;

public class ToolbarHttpServletResponseWrapper extends HttpServletResponseWrapper {
    
    protected static final Logger logger = LoggerFactory.getLogger("Toolbar");

    public ToolbarHttpServletResponseWrapper(HttpServletResponse resp) {
        super(resp);
    }

    @Override
    public ServletOutputStream getOutputStream() throws IOException {
        // Each call builds a new proxy and a new snippet, so the request id inside the snippet is
        // read from ToolbarRuntime at the moment the stream is requested.
        return new ServletOutputStreamProxy(super.getOutputStream(), getToolbarHtml(), null);
    }

    @Override
    public PrintWriter getWriter() throws IOException {
        return new PrintWriterProxy(super.getWriter(), getToolbarHtml(), null);
    }

    // ignored, the injected toolbar changes the content length
    @Override
    public void setContentLength(int len) {
    }

    /**
     * Long lengths are dropped for the same reason as the int form above.
     */
    public void setContentLengthLong(long len) {
    }

    @Override
    public void setHeader(String name, String value) {
        // The name match ignores case, so "content-length" or "CONTENT-LENGTH" is dropped as well;
        // every other header passes through to the wrapped response.
        if (!isContentLength(name)) {
            super.setHeader(name, value);
        }
    }

    @Override
    public void addHeader(String name, String value) {
        if (!isContentLength(name)) {
            super.addHeader(name, value);
        }
    }

    @Override
    public void setIntHeader(String name, int value) {
        if (!isContentLength(name)) {
            super.setIntHeader(name, value);
        }
    }

    @Override
    public void addIntHeader(String name, int value) {
        if (!isContentLength(name)) {
            super.addIntHeader(name, value);
        }
    }

    private static boolean isContentLength(String name) {
        return "Content-Length".equalsIgnoreCase(name);
    }

    /**
     * The order matters: jQuery loads first from the REQUEST_KEY resource path. noConflict(true)
     * then moves it into jrQuery and gives the page back any jQuery and $ it already had. The
     * request id global is defined before jrDevToolbar.js loads, so it exists when that script
     * runs.
     */
    private String getToolbarHtml() {
        StringBuilder result = new StringBuilder();

        result.append(" <!-- JRebel Dev Toolbar -->\n");
        result.append("  <script type='text/javascript' src='");
        result.append(ToolbarRuntime.REQUEST_KEY).append("/resources/jquery.min.js'></script>\n");
        result.append("  <script type='text/javascript'>var jrQuery = jQuery.noConflict(true);</script>\n");
        result.append("  <script type='text/javascript'>var __jrCurrentRequestId=\"").append(ToolbarRuntime.currentRequestId()).append("\";</script>\n ");
        result.append(" <script type='text/javascript' src='").append(ToolbarRuntime.REQUEST_KEY).append("/resources/jrDevToolbar.js'></script>\n ");
        result.append(" <!-- JRebel Dev Toolbar end -->\n ");

        return result.toString();
    }
}
