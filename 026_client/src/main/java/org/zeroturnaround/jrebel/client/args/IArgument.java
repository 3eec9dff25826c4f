/*
 * Contract for anything that renders itself as command-line text through an ArgFormatter.
 */
package org.zeroturnaround.jrebel.client.args;

public interface IArgument {
  String asString(ArgFormatter formatter);
}
