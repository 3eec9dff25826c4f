package org.zeroturnaround.jrebel.client.util;

import java.util.concurrent.Callable;

/**
 * A value computed on demand and kept for a time: get() answers the kept value until it is older
 * than the time to keep, then computes it again. Until the first computation, and after reset(),
 * the initial value stands but is not kept.
 */
public class CachedValueKeeper<T> {

  private final long keepMillis;
  private final T initialValue;
  private final Callable<T> computation;
  private T value;
  /** When the value was computed; 0 when it has to be computed. */
  private long computedAt;

  public CachedValueKeeper(long keepMillis, T initialValue, Callable<T> computation) {
    this.keepMillis = keepMillis;
    this.initialValue = initialValue;
    this.computation = computation;
    this.value = initialValue;
  }

  /** @throws Exception what the computation throws; the value stays unchanged then */
  public synchronized T get() throws Exception {
    long now = System.currentTimeMillis();
    if (computedAt == 0 || now - computedAt >= keepMillis) {
      value = computation.call();
      computedAt = now;
    }
    return value;
  }

  public synchronized void reset() {
    value = initialValue;
    computedAt = 0;
  }
}
