package com.talnolio.jrebel.remoting;

import java.net.URI;

/**
 * A server that the IDE synchronises projects to: the application's URL (user and password for
 * HTTP Basic authentication may stand in it, as in http://user:pass@host/app/), an optional name,
 * and the remoting password that the server has as rebel.remoting_password (null where it has
 * none).
 */
public class RemoteServerConfiguration {

  private final String name;
  private final URI url;
  private final String password;

  public RemoteServerConfiguration(String name, URI url, String password) {
    this.name = name;
    this.url = url;
    this.password = password;
  }

  public URI getUrl() {
    return url;
  }

  public String getPassword() {
    return password;
  }

  public String getNameOrUrl() {
    return name != null && name.length() > 0 ? name : String.valueOf(url);
  }
}
