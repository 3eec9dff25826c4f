package org.zeroturnaround.jrebel.core.glassfish.ws;

/**
 * The URL pattern and adapter of an endpoint registration, kept to register it again.
 */
public class Registration {

  public final String urlPattern;

  public final Object adapter;

  public Registration(String urlPattern, Object adapter) {
    this.urlPattern = urlPattern;
    this.adapter = adapter;
  }
}
