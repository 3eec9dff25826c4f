/*
 * Adds incremental rescanning to an annotation targets class. setDirty marks the targets for
 * rescan at most once per reload cycle. rescan clears that flag and runs doRescan under a stop
 * watch, logging a failure instead of throwing it. unscan removes one class from the scanned-name
 * sets and the bidirectional maps, whose layout differs between two class variants. The variant is
 * chosen by whether doGetPolicyData is declared, and doRescan clears the cached descendants and
 * implementers maps after scanning.
 */
package org.zeroturnaround.jrebel.websphere.servlet.wlp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;

public class AnnotationTargetsImpl_TargetsCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader classLoader, CtClass clazz) throws Exception {
    cp.importPackage("com.ibm.ws.anno.classsource");
    cp.importPackage("com.ibm.wsspi.anno.classsource");
    cp.importPackage("com.ibm.wsspi.anno.targets");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.jrebel.websphere.common");
    cp.importPackage("org.zeroturnaround.jrebel.websphere.ejb");

    // Used only by rescan, for its stop watch and the error echo.
    clazz.addField(CtField.make("private static final Logger log = LoggerFactory.getLogger(\"WebSphere\");", clazz));
    // Starts at construction time, so a reload that began before this object existed never marks
    // it dirty.
    clazz.addField(CtField.make("private volatile long lastDirty = System.currentTimeMillis();", clazz));
    clazz.addField(CtField.make("private volatile boolean isDirty = false;", clazz));

    // Each createIdentityStringSet result in createDescendantsMap becomes a new HashSet, which
    // compares elements with equals and hashCode.
    clazz.getDeclaredMethod("createDescendantsMap").instrument(new ExprEditor() {
      public void edit(MethodCall m) throws CannotCompileException {
        if ("createIdentityStringSet".equals(m.getMethodName()))
          m.replace("$_ = new java.util.HashSet();");
      }
    });

    clazz.addInterface(cp.get(RebelAnnotationTargets.class.getName()));

    // Each branch supplies unscan and a private doRescan that rescan calls with the same
    // signature.
    if (JavassistUtil.hasDeclaredMethod(clazz, "doGetPolicyData")) {
      // WLP-8.5.5
      implementForWlp855(clazz);
    } else {
      // WLP-8.5
      implementForWlp85(clazz);
    }

    // Example: with lastDirty 1000, a reload started at 2000 and a check interval of 500,
    // lastDirty becomes 2500 and isDirty becomes true. Later calls in that reload see 2500 >= 2000
    // and change nothing, and a reload starting after 2500 marks the object again.
    clazz.addMethod(CtMethod.make(""
        + "public void setDirty() {"
        + "  if (lastDirty < EJBReloader.getReloadStartTime()) {"
        + "    lastDirty = EJBReloader.getReloadStartTime() + ConfigurationFactory.getInstance().getCheckInterval();"
        + "    isDirty = true;"
        + "  }"
        + "}", clazz));

    // The flag is cleared before scanning, so a failed rescan is not retried until setDirty sets
    // it again. A wrong argument type fails the cast inside the try, so it is logged as well.
    clazz.addMethod(CtMethod.make(""
        + "public void rescan(Object classSource) {"
        + "  if (!isDirty) return;"
        + "  isDirty = false;"
        + "  StopWatch sw = log.createStopWatch(\"WAS#rescanAnnotationTargets\");"
        + "  try {"
        + "    doRescan((ClassSource_Aggregate)classSource);"
        + "  } catch (Exception e) {"
        + "    log.errorEcho(\"failed to rescan annotations from \" + classSource, e);"
        + "  } finally {"
        + "    if (sw != null) sw.stop();"
        + "  }"
        + "}", clazz));
  }

  /**
   * Besides the scanned names and class source data, this variant removes the class as holder from
   * the target data of every scan policy and annotation category. Each map must implement
   * RebelBidirectionalMap for the casts to succeed.
   */
  private void implementForWlp855(CtClass clazz) throws CannotCompileException {
    clazz.addMethod(CtMethod.make(""
        + "public void unscan(String className) {"
        // forget the class among the scanned class names
        + "  i_scannedClassNames.remove(internClassName(className));"
        // and in the class source data
        + "  ((RebelBidirectionalMap)classSourceClassData).removeByHeld(className);"
        // and in the target data of every scan policy and annotation category
        + "  ClassSource_Aggregate$ScanPolicy[] policies = ClassSource_Aggregate$ScanPolicy.values();"
        + "  AnnotationTargets_Targets$AnnotationCategory[] categories = AnnotationTargets_Targets$AnnotationCategory.values();"
        + "  for (int i = 0; i < policies.length; i++) {"
        + "    for (int j = 0; j < categories.length; j++) {"
        + "      Object bidiMap = doGetPolicyData(policies[i]).getTargetData(categories[j]);"
        + "      ((RebelBidirectionalMap)bidiMap).removeByHolder(className);"
        + "    }"
        + "  }"
        + "}", clazz));

    // Resets the direct and referenced scan flags and the root class source before calling
    // scan(classSource, true).
    clazz.addMethod(CtMethod.make(""
        + "private void doRescan(ClassSource_Aggregate classSource) throws Exception {"
        + "  haveScannedDirectClasses = false;"
        + "  haveScannedReferencedClasses = false;"
        + "  rootClassSource = null;"
        + "  scan(classSource, true);"
        + "  i_descendantsMap = null;"
        + "  i_allImplementersMap = null;"
        + "}", clazz));
  }

  /**
   * This variant keeps separate seed, partial and excluded name sets and three annotation maps, so
   * unscan removes the interned name from each.
   */
  private void implementForWlp85(CtClass clazz) throws CannotCompileException {
    clazz.addMethod(CtMethod.make(""
        + "public void unscan(String className) {"
        // forget the class among the scanned class names
        + "  String i_className = internClassName(className);"
        + "  i_scannedClassNames.remove(i_className);"
        + "  i_seedClassNames.remove(i_className);"
        + "  i_partialClassNames.remove(i_className);"
        + "  i_excludedClassNames.remove(i_className);"
        // and in the class source data
        + "  ((RebelBidirectionalMap)classSourceClassData).removeByHeld(className);"
        // and in the class, field and method annotation data
        + "  ((RebelBidirectionalMap)classAnnotationData).removeByHolder(className);"
        + "  ((RebelBidirectionalMap)fieldAnnotationData).removeByHolder(className);"
        + "  ((RebelBidirectionalMap)methodAnnotationData).removeByHolder(className);"
        + "}", clazz));

    // Only scan runs here, followed by clearing the two cached maps; no scan flags are reset.
    clazz.addMethod(CtMethod.make(""
        + "private void doRescan(ClassSource_Aggregate classSource) throws Exception {"
        + "  scan(classSource);"
        + "  i_descendantsMap = null;"
        + "  i_allImplementersMap = null;"
        + "}", clazz));
  }

}
