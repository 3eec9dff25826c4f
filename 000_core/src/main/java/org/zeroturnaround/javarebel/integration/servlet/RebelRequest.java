package org.zeroturnaround.javarebel.integration.servlet;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.servlet.http.HttpServletRequest;

import org.zeroturnaround.javarebel.RebelHttpServletRequest;
import org.zeroturnaround.javarebel.integration.http.HttpServletRequestWrapper;

/**
 * The {@link RebelHttpServletRequest} that {@link RequestIntegrationHook} hands to the request
 * listeners and on to the application (javax.servlet): the container's request, with the header
 * values passed through the wrappers that listeners added.
 */
public class RebelRequest extends javax.servlet.http.HttpServletRequestWrapper implements RebelHttpServletRequest {

  private final List<HttpServletRequestWrapper> wrappers = new CopyOnWriteArrayList<HttpServletRequestWrapper>();

  public RebelRequest(HttpServletRequest request) {
    super(request);
  }

  public void addRebelWrapper(HttpServletRequestWrapper wrapper) {
    if (wrapper == null)
      wrappers.clear();
    else
      wrappers.add(wrapper);
  }

  @Override
  public String getHeader(String name) {
    String value = super.getHeader(name);
    for (HttpServletRequestWrapper w : wrappers)
      value = w.getHeader(value, name);
    return value;
  }
}
