/*
 * A singleton that owns the queue of pending reload callbacks and runs them before a request is
 * dispatched. Building the instance creates the queue and a GrailsClassEventListener, which fills
 * the queue as classes reload. The patched GrailsDispatcherServlet calls beforeDispatch to run the
 * queue.
 */
package org.zeroturnaround.jrebel.grails3;

import org.zeroturnaround.javarebel.ClassEventListener;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.ReloaderFactory;
import org.zeroturnaround.javarebel.integration.util.MonitorUtil;
import org.zeroturnaround.javarebel.integration.util.WeakUtil;
import org.zeroturnaround.jrebel.grails4.util.FileChangeCallbackCollector;

public class Grails3Reloader {

  private static final Logger log            = LoggerFactory.getLogger("Grails3");
  private static final String RELOAD_BLOCK_KEY = "SPRING_RELOAD_BLOCK";
  private static final Grails3Reloader  INSTANCE       = new Grails3Reloader();

  private FileChangeCallbackCollector fileChangeCallbackCollector;
  /**
   * Keeps a strong reference, for the life of the singleton, to the listener that is registered
   * through WeakUtil.weak.
   */
  private final ClassEventListener    cel;

  private Grails3Reloader() {
    fileChangeCallbackCollector = new FileChangeCallbackCollector();
    cel = new GrailsClassEventListener(this);

    ReloaderFactory.getInstance().addClassReloadListener(WeakUtil.weak(cel));
  }

  public static Grails3Reloader getInstance() {
    return INSTANCE;
  }

  /**
   * Runs the queued callbacks under the SPRING_RELOAD_BLOCK key. exit sits in finally, so it runs
   * even when a callback throws.
   */
  public void beforeDispatch() {
    try {
      log.debug("Reload started '{}'", Thread.currentThread());
      MonitorUtil.enter(RELOAD_BLOCK_KEY);

      getFileChangeCallbackCollector().executeAllCallbacks();
      log.debug("Reload ended '{}'", Thread.currentThread());
    }
    finally {
      MonitorUtil.exit(RELOAD_BLOCK_KEY);
    }
  }

  public FileChangeCallbackCollector getFileChangeCallbackCollector() {
    return fileChangeCallbackCollector;
  }
}
