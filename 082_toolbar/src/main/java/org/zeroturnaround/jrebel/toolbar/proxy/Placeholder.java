/*
 * Marks a '?' at index pos inside an SQL token builder that is shared with the tokenizer.
 */
package org.zeroturnaround.jrebel.toolbar.proxy;

class Placeholder {            
  public final int pos;
  public final StringBuilder token;

  public Placeholder(int pos, StringBuilder token) {
      this.pos = pos;
      this.token = token;
  }
}
