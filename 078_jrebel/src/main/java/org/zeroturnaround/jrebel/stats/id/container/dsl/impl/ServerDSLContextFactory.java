/*
 * Supplies the shared factory that turns a root directory or file into a new ServerDSLContextImpl.
 * The factory instance sits in one static field that can be swapped out and later reset, and all
 * three static accessors synchronize on the class.
 */
package org.zeroturnaround.jrebel.stats.id.container.dsl.impl;

import java.io.File;

import org.zeroturnaround.jrebel.stats.id.container.assertions.Assertion;
import org.zeroturnaround.jrebel.stats.id.container.dsl.ServerDSLContext;

public class ServerDSLContextFactory {

  /**
   * Created eagerly at class load, so getInstance has a value before any swap.
   */
  private static ServerDSLContextFactory instance = new ServerDSLContextFactory();

  private ServerDSLContextFactory() {
  }

  /**
   * Callers that already hold the previous instance keep using it; only later getInstance calls
   * see the replacement.
   */
  public static synchronized void changeInstance(ServerDSLContextFactory newInstance) {
    Assertion.notNull(newInstance);
    ServerDSLContextFactory.instance = newInstance;
  }

  public static synchronized void restoreDefaultInstance() {
    // Builds a fresh default instead of reusing the first one.
    ServerDSLContextFactory.instance = new ServerDSLContextFactory();
  }

  /**
   * @return instance of {@link ServerDSLContextFactory}
   */
  public static synchronized ServerDSLContextFactory getInstance() {
    // Synchronized so a reader sees the latest swap or reset.
    return instance;
  }

  /**
   * @see ServerDSLContext
   * @return new serverDSLContext instance
   */
  public ServerDSLContext make(File rootFile) {
    Assertion.notNull(rootFile);
    // Each call returns a new context, with no caching per root file.
    return new ServerDSLContextImpl(rootFile);
  }
}
