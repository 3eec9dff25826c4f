package org.zeroturnaround.javarebel.integration.servlet;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import jakarta.servlet.http.HttpServletRequest;

import org.zeroturnaround.javarebel.RebelHttpServletRequest;
import org.zeroturnaround.javarebel.integration.http.HttpServletRequestWrapper;

/**
 * The jakarta.servlet form of {@link RebelRequest}: the {@link RebelHttpServletRequest} that
 * {@link RequestIntegrationHook} hands to the request listeners and on to the application in a
 * jakarta container.
 */
public class JakartaRebelRequest extends jakarta.servlet.http.HttpServletRequestWrapper implements RebelHttpServletRequest {

  private final List<HttpServletRequestWrapper> wrappers = new CopyOnWriteArrayList<HttpServletRequestWrapper>();

  public JakartaRebelRequest(HttpServletRequest request) {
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
