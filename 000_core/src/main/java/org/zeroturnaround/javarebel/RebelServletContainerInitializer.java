package org.zeroturnaround.javarebel;

import java.util.Set;

/**
 * A servlet container initializer that is run again, with the classes it handles, when the
 * application's classes change.
 */
public interface RebelServletContainerInitializer {

  void onReload(Set<Class<?>> classes, RebelServletContext context);
}
