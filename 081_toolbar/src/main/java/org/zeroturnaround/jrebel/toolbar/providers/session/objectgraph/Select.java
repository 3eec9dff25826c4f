/*
 * One step of an object-graph path, which renders itself as text.
 */
package org.zeroturnaround.jrebel.toolbar.providers.session.objectgraph;

public interface Select {

  String toExpandString();
}
