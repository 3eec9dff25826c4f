package org.zeroturnaround.jrebel.websphere.jaxws;

public interface JrJaxWsWebEndpoint {
  void setEndpointInfo(Object epInfo);
}
