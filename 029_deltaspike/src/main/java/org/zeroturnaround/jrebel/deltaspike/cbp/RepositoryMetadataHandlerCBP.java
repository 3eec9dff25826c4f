/*
 * Makes the repository metadata handler rebuild itself lazily after reloads. init is followed by a
 * ReloadedClassCollector call for this handler. lookupMethodMetadata first asks the collector
 * whether any reloaded classes are reported for it, and if so re-runs init, timed with a stop
 * watch.
 */
package org.zeroturnaround.jrebel.deltaspike.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class RepositoryMetadataHandlerCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {

    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.reloadinfo");

    ctClass.addField(CtField.make("private static final Logger jrLogger = LoggerFactory.getLogger(\"Deltaspike\");", ctClass));

    // The result of this call is discarded; it is made only for its effect on the collector's
    // state for this handler.
    ctClass.getDeclaredMethod("init").insertAfter("ReloadedClassCollector.getReloadedClasses(this);");

    ctClass.getDeclaredMethod("lookupMethodMetadata").insertBefore(
      "if (ReloadedClassCollector.getReloadedClasses(this).size() != 0) {"
      + "  StopWatch sw = jrLogger.createStopWatch(\"RepositoryMetadataHandler#re-init\");"
      + "  try {"
      + "    jrLogger.info(\"RepositoryMetadataHandler refresh\");"
      + "    init();"
      + "  } finally {"
      + "    sw.stop();"
      + "  }"
      + "}");
  }
}
