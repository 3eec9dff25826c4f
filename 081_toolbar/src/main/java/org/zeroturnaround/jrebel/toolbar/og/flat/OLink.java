/*
 * Points to an already stored node by its index in the stack's objects array.
 */
package org.zeroturnaround.jrebel.toolbar.og.flat;

public class OLink {
  
  public final int targetId;
  
  public OLink(int targetId) {
    this.targetId = targetId;
  }
  
  @Override
  public String toString() {
    return "OLink [targetId=" + targetId + "]";
  }
  
}
