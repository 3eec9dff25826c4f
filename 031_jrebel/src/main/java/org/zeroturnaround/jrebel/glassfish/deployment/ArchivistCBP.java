/*
 * Rewrites an archivist class with Javassist so that its annotation scan can be run again later.
 * The original readAnnotations body is copied into __readAnnotations. The original is then
 * replaced by a wrapper that stores the archive, the descriptor, the extensions map and a new
 * ModuleScannerContext in a map, and runs the copy inside that context. If the descriptor
 * implements JrBundleDescriptor, the wrapper also hands it this archivist and the map. The added
 * rereadAnnotations later takes that same map, switches to the descriptor's class loader and
 * reruns the copy and the post-processing steps.
 */
package org.zeroturnaround.jrebel.glassfish.deployment;

import java.util.Map;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.jrebel.core.glassfish.ModuleScannerContext;
import org.zeroturnaround.jrebel.core.glassfish.deployment.JrArchivist;
import org.zeroturnaround.jrebel.core.glassfish.deployment.JrBundleDescriptor;

public class ArchivistCBP extends CacheAwareJavassistClassBytecodeProcessor {

  /**
   * Map keys under which the wrapper stores the readAnnotations arguments; rereadAnnotations reads
   * them back through the same constants, so the two generated bodies always agree on the keys.
   */
  private static final String ARCHIVE           = "ARCHIVE";

  private static final String ROOT_DEPLOYMENT   = "ROOT_DEPLOYMENT";

  private static final String EXTENSIONS        = "EXTENSIONS";

  private static final String MODULE_SCANNER_CONTEXT = "MODULE_SCANNER_CONTEXT";

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // These imports let the source strings compiled below use short names such as Map, HashMap,
    // Logger, ReadableArchive and StopWatch, so they must be in place before any make or setBody
    // call.
    cp.importPackage("java.net");
    cp.importPackage("java.util");
    cp.importPackage("com.sun.enterprise.deployment");
    cp.importPackage("com.sun.enterprise.deployment.archivist");
    cp.importPackage("com.sun.enterprise.deployment.util");
    cp.importPackage("com.sun.enterprise.loader");
    cp.importPackage("org.glassfish.api.deployment.archive");
    cp.importPackage("org.glassfish.apf.impl");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");
    cp.importPackage("org.glassfish.deployment.common");

    // The logger field is added first because every generated body below refers to jrLogger and
    // would not compile without it.
    ctClass.addField(CtField.make("private static final Logger jrLogger = LoggerFactory.getLogger(\"GlassFish-Archivist\");", ctClass));

    // Implementing JrArchivist lets a descriptor hold this object by that interface and call
    // rereadAnnotations on it.
    ctClass.addInterface(cp.get(JrArchivist.class.getName()));

    // Sets the target's classLoader field to the descriptor's loader and returns true only when
    // desc is a BundleDescriptor with a non-null loader. A non-bundle descriptor, a null loader or
    // a RuntimeException falls through to the log line and returns false, which makes
    // rereadAnnotations stop before rescanning.
    ctClass.addMethod(CtNewMethod.make(
        "private boolean setBundleClassLoader(RootDeploymentDescriptor desc) {" +
            "  try {" +
            "    if (desc instanceof BundleDescriptor) {" +
            "      jrLogger.info(\"Trying bundle ClassLoader instead of original for: {}\", desc.getName());" +
            "      ClassLoader cl = desc.getClassLoader();" +
            "      if (cl != null) {" +
            "        classLoader = cl;" +
            "        return true;" +
            "      }" +
            "      jrLogger.info(\"Missing bundle ClassLoader for: {}\", desc.getName());" +
            "    }" +
            "  } catch (RuntimeException e) {" +
            "    jrLogger.error(e);" +
            "  }" +
            "  jrLogger.info(\"ClassLoader is unknown, skipping rescan!\");" +
            "  return false;" +
            "}", ctClass));


    // Three readAnnotations signatures are tried in turn, differing only in the descriptor
    // parameter type. descriptorType records the one that matched, so that rereadAnnotations casts
    // the stored descriptor to the same type. The first two lookups swallow NotFoundException.
    CtMethod origMethod = null;
    String descriptorType = "com.sun.enterprise.deployment.RootDeploymentDescriptor";
    try {
      origMethod = ctClass.getDeclaredMethod(
          "readAnnotations",
          cp.get(new String[] { "org.glassfish.api.deployment.archive.ReadableArchive", "com.sun.enterprise.deployment.RootDeploymentDescriptor", Map.class.getName() }));
    } catch (NotFoundException e) {
    }
    if (origMethod == null) {
      try {
        origMethod = ctClass.getDeclaredMethod(
            "readAnnotations",
            cp.get(new String[] { "org.glassfish.api.deployment.archive.ReadableArchive", "org.glassfish.deployment.common.RootDeploymentDescriptor", Map.class.getName() }));
        descriptorType = "org.glassfish.deployment.common.RootDeploymentDescriptor";
      } catch (NotFoundException e) {
      }
    }
    // Last fallback: here NotFoundException is not caught, so process fails when none of the three
    // signatures exists.
    if (origMethod == null) {
      origMethod = ctClass.getDeclaredMethod(
          "readAnnotations",
          cp.get(new String[] { "org.glassfish.api.deployment.archive.ReadableArchive", "com.sun.enterprise.deployment.BundleDescriptor", Map.class.getName() }));
      descriptorType = "com.sun.enterprise.deployment.BundleDescriptor";
    }
    // The copy keeps the original logic under the name __readAnnotations. It must be added before
    // setBody, because the new body calls it.
    CtMethod copyMethod = CtNewMethod.copy(origMethod, "__readAnnotations", ctClass, null);
    ctClass.addMethod(copyMethod);

    // $1 to $3 are the three parameters and $$ passes all of them on. Because exit and the
    // descriptor hand-off sit in finally, they run even if the copy throws. The map stored on the
    // descriptor is the same instance that holds msc, so a later reread reuses this context
    // object.
    origMethod.setBody(
        new StringBuilder()
            .append("{")
            .append("  Map m = new HashMap();")
            .append("  m.put(\"" + ARCHIVE + "\", $1);")
            .append("  m.put(\"" + ROOT_DEPLOYMENT + "\", $2);")
            .append("  m.put(\"" + EXTENSIONS + "\", $3);")
            .append("  ").append(ModuleScannerContext.class.getName()).append(" msc = ")
            .append(ModuleScannerContext.class.getName()).append(".create();")
            .append("  m.put(\"" + MODULE_SCANNER_CONTEXT + "\", msc);")
            .append("  msc.enter();")
            .append("  try {")
            .append("    return __readAnnotations($$);")
            .append("  }")
            .append("  finally {")
            .append("    msc.exit();")
            .append("    if ($2 instanceof ").append(JrBundleDescriptor.class.getName()).append(") {")
            .append("      ((").append(JrBundleDescriptor.class.getName()).append(") $2).jrSetArchivist(this, m);")
            .append("    }")
            .append("  }")
            .append("}")
            .toString()
        );

    // Returns early if no bundle class loader is available. Otherwise it re-enters the saved
    // context and reruns the copy, then postStandardDDsRead, then postAnnotationProcess, in that
    // order, timed by a StopWatch. Any Exception is logged rather than rethrown, and finally
    // always stops the watch and exits the context.
    ctClass.addMethod(CtNewMethod.make(
        "public void rereadAnnotations(Map archivistData) {" +
            "  jrLogger.info(\"Rereading annotations!\");" +
            "  " + descriptorType + " rdd = (" + descriptorType + ") archivistData.get(\"" + ROOT_DEPLOYMENT + "\");" +
            "  if (!setBundleClassLoader(rdd)) return;" +
            "  ReadableArchive ra = (ReadableArchive) archivistData.get(\"" + ARCHIVE + "\");" +
            "  Map m = (Map) archivistData.get(\"" + EXTENSIONS + "\");" +
            "  " + ModuleScannerContext.class.getName() + " msc = (" + ModuleScannerContext.class.getName() + ") archivistData.get(\"" + MODULE_SCANNER_CONTEXT + "\");" +
            "  msc.enter();" +
            "  StopWatch sw = jrLogger.createStopWatch(\"rereadAnnotations\");" +
            "  try {" +
            "    __readAnnotations(ra, rdd, m);" +
            "    postStandardDDsRead(rdd, ra, m);" +
            "    postAnnotationProcess(rdd, ra);" +
            "  } catch (Exception e) {" +
            "    jrLogger.error(e);" +
            "  } finally {" +
            "    sw.stop();" +
            "    msc.exit();" +
            "  }" +
            "}", ctClass));
  }
}
