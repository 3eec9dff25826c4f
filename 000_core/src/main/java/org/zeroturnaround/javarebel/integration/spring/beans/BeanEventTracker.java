package org.zeroturnaround.javarebel.integration.spring.beans;

import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.NoSuchElementException;
import java.util.Set;

import org.springframework.beans.JrBeanReloader;
import org.zeroturnaround.javarebel.spring.beans.BeanChangeEvent;
import org.zeroturnaround.javarebel.spring.beans.JrBeanEventListener;

/**
 * Collects the classes of the bean change events: each {@link #next()} hands out those of the
 * events since the one before; {@link #hasNext()} says whether there are any. Safe for several
 * threads. The tracker listens as long as its holder keeps it.
 */
public class BeanEventTracker implements Iterator<Set<Class<?>>>, JrBeanEventListener {

  private Set<Class<?>> classes = new LinkedHashSet<Class<?>>();

  public BeanEventTracker() {
    JrBeanReloader.addSpringBeanEventListener(this);
  }

  public synchronized void beansMayHaveChanged(BeanChangeEvent event) {
    classes.addAll(event.classes);
  }

  public synchronized boolean hasNext() {
    return !classes.isEmpty();
  }

  public synchronized Set<Class<?>> next() {
    if (classes.isEmpty())
      throw new NoSuchElementException();
    Set<Class<?>> next = classes;
    classes = new LinkedHashSet<Class<?>>();
    return next;
  }
}
