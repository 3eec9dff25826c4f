package org.zeroturnaround.jrebel.toolbar.providers.session.objectsize;

import static org.junit.Assert.*;

import org.junit.Test;

public class ObjectSizeCalculatorTest {

  static class Node {
    Node next;
    long value;
  }

  /** Sizes on a 64-bit JVM: header 16, reference 8, padded to 8; shared objects and cycles count once. */
  @Test
  public void sizesTheReachableGraphOnce() {
    int[] ints = new int[10];
    assertEquals(64, ObjectSizeCalculator.getSimpleSize(ints));
    assertEquals(40 + 64, ObjectSizeCalculator.getSimpleSize(new Object[] { ints, ints }));
    Node a = new Node(), b = new Node();
    a.next = b;
    b.next = a;
    assertEquals(2 * 32, ObjectSizeCalculator.getSimpleSize(a));
    ObjectSizeCalculator calc = ObjectSizeCalculator.get(new Object[] { a, a });
    assertEquals(64, calc.getSizeSum());
    assertSame(a, calc.getParent(b));
    assertEquals(32, calc.getSize(b));
  }
}
