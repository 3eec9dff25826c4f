/*
 * Contract for attaching labelled values to an exception and building a message from them. The add
 * and set methods return ExceptionContext, so calls can be chained.
 */
package org.zeroturnaround.jrebel.apache.commons.lang3.exception;

import java.util.List;
import java.util.Set;

import org.zeroturnaround.jrebel.apache.commons.lang3.tuple.Pair;

public interface ExceptionContext {
  ExceptionContext addContextValue(String label, Object value);
  ExceptionContext setContextValue(String label, Object value);
  /**
   * A label can map to several values, so this returns a List.
   */
  List<Object> getContextValues(String label);
  Object getFirstContextValue(String label);
  Set<String> getContextLabels();
  List<Pair<String, Object>> getContextEntries();
  String getFormattedExceptionMessage(String baseMessage);
}
