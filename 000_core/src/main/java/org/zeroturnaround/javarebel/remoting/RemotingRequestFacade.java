package org.zeroturnaround.javarebel.remoting;

import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;

/**
 * What the remoting handler reads of a request that a container hands over: the headers and the
 * body. Each container integration gives its own.
 */
public interface RemotingRequestFacade {

  String getHeader(String name);

  Enumeration getHeaderNames();

  InputStream getInputStream() throws IOException;
}
