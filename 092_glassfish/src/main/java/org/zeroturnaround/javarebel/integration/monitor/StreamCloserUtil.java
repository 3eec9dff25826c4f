package org.zeroturnaround.javarebel.integration.monitor;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.util.ReflectionUtil;

/**
 * Closes the archives (anything with a close method) opened while a scan runs: beginSet starts a
 * set on this thread, setToClose puts an archive into it, endSet closes the set's archives. Sets
 * nest, as scans of nested archives do.
 */
public class StreamCloserUtil {

  private static final Logger log = LoggerFactory.getInstance();

  private static final ThreadLocal<Deque<List<Object>>> sets = ThreadLocal.withInitial(ArrayDeque::new);

  public static void beginSet() {
    sets.get().push(new ArrayList<Object>());
  }

  public static void setToClose(Object stream) {
    List<Object> set = sets.get().peek();
    if (set != null)
      set.add(stream);
  }

  public static void endSet() {
    List<Object> set = sets.get().poll();
    if (set == null)
      return;
    for (Object stream : set) {
      try {
        ReflectionUtil.invoke(stream, "close");
      }
      catch (RuntimeException e) {
        log.debug("Could not close {}: {}", stream, e);
      }
    }
  }
}
