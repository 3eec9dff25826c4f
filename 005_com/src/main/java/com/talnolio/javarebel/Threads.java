package com.talnolio.javarebel;

final class Threads {

  /** Sleeps, keeping the interrupt for the caller to see. */
  static void sleep(long millis) {
    try {
      Thread.sleep(millis);
    }
    catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    }
  }
}
