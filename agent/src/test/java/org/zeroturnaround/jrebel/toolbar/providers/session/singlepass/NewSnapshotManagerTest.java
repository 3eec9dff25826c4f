package org.zeroturnaround.jrebel.toolbar.providers.session.singlepass;

import static org.junit.Assert.*;

import java.util.*;

import org.junit.Test;
import org.zeroturnaround.jrebel.toolbar.og.GraphBoundary;
import org.zeroturnaround.jrebel.toolbar.og.flat.traversal.Search;

public class NewSnapshotManagerTest {

  static class Cart {
    Object[] items = new Object[0];
  }

  /** A second snapshot of the session tells how much it grew since the first (64-bit sizes). */
  @Test
  public void diffsTheSessionAgainstTheLastSnapshot() throws Exception {
    NewSnapshotManager snapshots = new NewSnapshotManager();
    Cart cart = new Cart();
    Map<String, Object> session = new LinkedHashMap<String, Object>();
    session.put("cart", cart);
    NewOG first = snapshots.takeSnapshot(GraphBoundary.NONE, session);
    assertEquals(0, first.getTotalDiff());
    cart.items = new Object[] { new long[2] };
    NewOG second = snapshots.takeSnapshot(GraphBoundary.NONE, session);
    // Object[0] (24 bytes) gave way to Object[1] (32) holding a long[2] (40)
    assertEquals(48, second.getTotalDiff());
    assertEquals(first.getTotalSize() + 48, second.getTotalSize());
    assertSame(second, snapshots.getSnapshot());
  }

  /** The session's attributes (a HashMap, as the service copies them) hold a map that never had an entry. */
  @Test
  public void searchesASessionWithAnEmptyHashMap() throws Exception {
    Map<String, Object> session = new HashMap<String, Object>();
    session.put("map", new HashMap<String, Object>());
    NewOG snapshot = new NewSnapshotManager().takeSnapshot(GraphBoundary.NONE, session);
    assertEquals(1, new Search(snapshot.newStack).searchTreeForm("map").size());
  }
}
