package org.zeroturnaround.common.args;

/**
 * An argument taken as a whole, e.g. <code>-noverify</code>: it matches only itself.
 */
public class ArgOpaque extends Arg {

  private final String arg;

  public ArgOpaque(String arg) {
    this.arg = arg;
  }

  public String asString(ArgFormatter formatter) {
    return arg;
  }

  public boolean matches(String existing, ArgFormatter formatter) {
    return arg.equals(existing);
  }
}
