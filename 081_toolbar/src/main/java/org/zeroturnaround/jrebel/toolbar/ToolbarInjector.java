/*
 * Request and response hooks that prepare a page for the toolbar. The same filter, doWeWrap, is
 * applied in both. For a matching request, the request seen by the application has gzip stripped
 * from Accept-Encoding, and the servlet response is replaced by ToolbarHttpServletResponseWrapper.
 * wrapResponse finds the request through ToolbarRuntime rather than receiving it, and leaves the
 * response untouched when there is none.
 */
package org.zeroturnaround.jrebel.toolbar;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.RequestWrapper;
import org.zeroturnaround.javarebel.ResponseWrapper;

public class ToolbarInjector implements ResponseWrapper, RequestWrapper {

	private final static Logger logger = LoggerFactory.getLogger("Toolbar");

	public ToolbarInjector() {
		logger.debug("Created new ToolbarInjector");
	}

	@Override
  public Object wrapResponse(Object response) {
    HttpServletRequest request = ToolbarRuntime.currentRequest();
    if (request==null) {
    	logger.debug("CurrentRequest is NULL");
    	return response;
    }
    
    if (doWeWrap(request)) {
    	logger.debug("Wrapping Response");
    	// A response that is not an HttpServletResponse is returned as it came, even when the
    	// request matches.
    	if (response instanceof HttpServletResponse) { // servlet response
    		HttpServletResponse resp = (HttpServletResponse) response;
    		return new ToolbarHttpServletResponseWrapper(resp);
    	}
    }
    return response;
  }

	@Override
  public Object wrapRequest(Object req) {
    logger.debug("Wrapping Request");
    if (req instanceof HttpServletRequest) { // servlet request

      final HttpServletRequest request = (HttpServletRequest) req;
      
      if (doWeWrap(request)) {
      	
        return new HttpServletRequestWrapper(request) {
          public String getHeader(String name) {
            String result = request.getHeader(name);
            // Example: "gzip, deflate" splits into "gzip" and " deflate"; the first is dropped,
            // giving " deflate" with its leading space kept. A header of just "gzip" leaves result
            // null, as if the header were absent.
            if (result!=null && name.equalsIgnoreCase("Accept-Encoding") && result.contains("gzip")) {
    					// we want to get decompressed stream if response contains gzipped content
              String[] vals = result.split(",");
              result = null;
              for (int i=0; i<vals.length; i++) {
              	if (vals[i]!=null && !vals[i].contains("gzip")) {
              		if (result==null)
              			result = vals[i];
              		else
              			result +=  "," + vals[i];
              	}
              	
              }
            }
            return result;
          }
        };
      }
    }
    return req;
  }

  
  private boolean doWeWrap(HttpServletRequest request) {
  	String uri = request.getRequestURI();
  	logger.debug("CurrentRequest: " + uri);
  	
  	// Suffixes are matched case-sensitively against the path without its query string, so "/a.CSS"
  	// is still wrapped.
  	if (uri.endsWith(".css") || 
  			uri.endsWith(".js") ||
  			uri.endsWith(".png") ||
  			uri.endsWith(".jpg") ||
  			uri.endsWith(".gif") ||
  			uri.endsWith(".pdf")) {
  		// skip
  		logger.debug("Skipping non-html resource");
  		return false;
  	}
  	
  	// Matching anywhere in the URI keeps the toolbar's own script requests, loaded by the injected
  	// tags, from being wrapped themselves.
  	if (uri.indexOf(ToolbarRuntime.REQUEST_KEY)!= -1) {
  		logger.debug("Skip wrapping toolbar request response");
  		return false; // skip our own requests
  	}
  	
  	return true;
  }
}
