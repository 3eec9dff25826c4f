package org.zeroturnaround.javarebel.util;

import java.util.ArrayList;
import java.util.List;

/**
 * A stack per thread: each thread sees only what it pushed itself.
 */
public class ThreadLocalStack<T> {

  private final ThreadLocal<List<T>> stack = new ThreadLocal<List<T>>();

  public void push(T value) {
    List<T> list = stack.get();
    if (list == null) {
      list = new ArrayList<T>();
      stack.set(list);
    }
    list.add(value);
  }

  /**
   * @return the value pushed last by this thread and not popped yet, or null.
   */
  public T peek() {
    List<T> list = stack.get();
    return list == null || list.isEmpty() ? null : list.get(list.size() - 1);
  }

  /**
   * Removes and returns the value pushed last by this thread, or null.
   */
  public T pop() {
    List<T> list = stack.get();
    if (list == null || list.isEmpty()) {
      return null;
    }
    T value = list.remove(list.size() - 1);
    if (list.isEmpty()) {
      stack.remove();
    }
    return value;
  }
}
