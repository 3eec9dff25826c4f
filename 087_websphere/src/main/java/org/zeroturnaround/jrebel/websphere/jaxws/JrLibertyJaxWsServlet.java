package org.zeroturnaround.jrebel.websphere.jaxws;

public interface JrLibertyJaxWsServlet {
  void setWsEndpointInfo(Object epInfo);
}
