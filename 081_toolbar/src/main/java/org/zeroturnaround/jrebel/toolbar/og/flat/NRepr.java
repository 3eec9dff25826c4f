/*
 * Static helpers that read one stack slot's representation: a quoted String, an OLink followed to
 * its target node, a map entry folded to its value, or an ORepr/PARepr carrying a stored identity
 * hash.
 */
package org.zeroturnaround.jrebel.toolbar.og.flat;

import org.zeroturnaround.jrebel.toolbar.og.ORepr;
import org.zeroturnaround.jrebel.toolbar.og.PARepr;

/**
 * Provides uniform interface for interaction with ORepr representations. Must be maintained in sync with supported
 * representation types.
 */
public class NRepr {
  
  public static final String NULL = "null";
  
  public static boolean isStringRepr(int index, OGStack stack) {
    return index > -1 && stack.objects[index] instanceof String;
  }

  public static boolean isLinkRepr(Object repr) {
    return repr instanceof OLink;
  }

  public static Object resolveLink(Object repr, OGStack stack) {
    if (isLinkRepr(repr)) {
      // targetId is a non-negative node index, so objects is read directly instead of going
      // through getRepr.
      return stack.objects[((OLink) repr).targetId];
    } else return repr;
  }
  
  public static int resolveLinkIdx(Object repr, OGStack stack) {
    if (isLinkRepr(repr)) {
      return ((OLink) repr).targetId;
    } else return -1;
  }
  
  public static String toString(final Object repr, final OGStack stack, final int index) {
    if (repr == null) {
      return NULL;
    }
    if (repr instanceof MERepr) {
      // A folded map entry is printed as its value: foldEntryToValue gives the value's index, and
      // -1 means no folding, so the entry falls through to its own toString.
      int vi = ((MERepr) repr).foldEntryToValue(stack, index);
      if (vi != -1) {
        return toString(stack.getRepr(vi), stack, vi);
      }
    }
    if (repr instanceof String) {
      return "\"" + repr + "\"";
    } else if (repr instanceof OLink) {
      // Links print as their target, recursing with the target's index so that a folded entry
      // behind a link also prints as its value.
      return toString(stack.objects[((OLink) repr).targetId], stack, ((OLink) repr).targetId);
    }
    return repr.toString();
  }
  
  public static int toIdentityHashCode(final Object repr, final OGStack stack) {
    if (repr == null) {
      return 0;
    } else if (repr instanceof String) {
      // Strings are stored unwrapped, so their JVM identity hash is taken directly; the wrapped
      // reprs carry a stored identityHashCode field.
      return System.identityHashCode(repr);
    } else if (repr instanceof ORepr) {
      return ((ORepr) repr).identityHashCode;
    } else if (repr instanceof PARepr) {
      return ((PARepr) repr).identityHashCode;
    } else {
      throw new IllegalStateException("Object representation must be one of: null, String, ORepr, PARepr");
    }
  }
  
}
