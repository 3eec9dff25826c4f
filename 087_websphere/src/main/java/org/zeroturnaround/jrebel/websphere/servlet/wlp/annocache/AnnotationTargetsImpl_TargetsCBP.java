/*
 * Rewrites a Javassist class that has fields such as rootClassSource, overallScanner and several
 * results tables, so that its cached annotation results can be thrown away. It gives the class the
 * RebelAnnotationTargets interface and a DirtyWatcher field. After ensureInternalResults returns,
 * the watcher is given the scanner's root class source and every class loader behind it. Inside
 * that same method, a dirty watcher makes hasInternalTable report false, clears the tables and
 * restores rootClassSource. Each object returned by getModForcing has its data containers' targets
 * tables nulled.
 */
package org.zeroturnaround.jrebel.websphere.servlet.wlp.annocache;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.jrebel.websphere.servlet.wlp.RebelAnnotationTargets;

public class AnnotationTargetsImpl_TargetsCBP extends CacheAwareJavassistClassBytecodeProcessor {
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // These imports let the injected source strings use short names such as Iterator,
    // ReflectionUtil, ClassSource_ClassLoader and TargetCacheImpl_DataCon; the last call passes a
    // full class name so DirtyWatcher also resolves.
    cp.importPackage("java.util");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");
    cp.importPackage("com.ibm.wsspi.annocache.classsource");
    cp.importPackage("com.ibm.ws.annocache.targets.cache.internal");
    cp.importPackage(DirtyWatcher.class.getName());

    ctClass.addInterface(cp.get(RebelAnnotationTargets.class.getName()));
    ctClass.addField(CtField.make("private final DirtyWatcher jrDirtyWatcher = new DirtyWatcher();", ctClass));

    // The cast in the injected code uses the field's own declared type name, so the assignment
    // compiles whatever concrete type the field has.
    final String rootClassSource = ctClass.getDeclaredField("rootClassSource").getType().getName();
    
    CtMethod ensureInternalResults = ctClass.getDeclaredMethod("ensureInternalResults");
    // insertAfter code runs only when the method returns normally, and does nothing while
    // overallScanner is still null.
    ensureInternalResults.insertAfter(
      "if (overallScanner != null) {" +
      "  jrDirtyWatcher.setClassSource(overallScanner.getRootClassSource());" +
      "  for (Iterator it = overallScanner.getRootClassSource().getClassSources().iterator(); it.hasNext(); ) {" +
      "    Object o = it.next();" +
      "    if (o instanceof ClassSource_ClassLoader) {" +
      "      jrDirtyWatcher.addClassLoader(((ClassSource_ClassLoader) o).getClassLoader());" +
      "    }" +
      "  }" +
      "}"
    );

    // The editor visits every method call inside ensureInternalResults and rewrites only the two
    // names matched below.
    ensureInternalResults.instrument(new ExprEditor() {
      public void edit(MethodCall m) throws CannotCompileException {
        if ("hasInternalTable".equals(m.getMethodName())) {
          // The original call still runs first; its result is overridden only when the watcher is
          // dirty, and in that case all five tables are dropped at once.
          m.replace(
            "$_ = $proceed($$);" +
            "if (jrDirtyWatcher.isDirty()) {" +
            "  $_ = false;" +
            "  externalTable = null;" +
            "  seedTable = null;" +
            "  partialTable = null;" +
            "  excludedTable = null;" +
            "  classTable = null;" +
            "  rootClassSource = (" + rootClassSource + ") jrDirtyWatcher.getClassSource();" +
            "}"
          );
        } else if ("getModForcing".equals(m.getMethodName())) {
          // Runs under the returned object's monitor, and reads the containers reflectively by
          // field name; every container in the cons map is cleared, not only the four named ones.
          m.replace(
            "$_ = $proceed($$);" +
            "synchronized ($_) {" +
            "  TargetCacheImpl_DataCon c1 = (TargetCacheImpl_DataCon) ReflectionUtil.getFieldValue($_, \"seedCon\");" +
            "  if (c1 != null) c1.setTargetsTable(null);" +
            "  TargetCacheImpl_DataCon c2 = (TargetCacheImpl_DataCon) ReflectionUtil.getFieldValue($_, \"partialCon\");" +
            "  if (c2 != null) c2.setTargetsTable(null);" +
            "  TargetCacheImpl_DataCon c3 = (TargetCacheImpl_DataCon) ReflectionUtil.getFieldValue($_, \"excludedCon\");" +
            "  if (c3 != null) c3.setTargetsTable(null);" +
            "  TargetCacheImpl_DataCon c4 = (TargetCacheImpl_DataCon) ReflectionUtil.getFieldValue($_, \"externalCon\");" +
            "  if (c4 != null) c4.setTargetsTable(null);" +

            "  Map cons = (Map) ReflectionUtil.getFieldValue($_, \"cons\");" +
            "  for (Iterator it = cons.values().iterator(); it.hasNext(); ) {" +
            "    TargetCacheImpl_DataCon o = (TargetCacheImpl_DataCon) it.next();" +
            "    o.setTargetsTable(null);" +
            "  }" +
            "}"
          );
        }
      }
    });

    // These added methods have empty bodies, so calling them changes nothing.
    ctClass.addMethod(CtMethod.make("public void setDirty() {}", ctClass));
    ctClass.addMethod(CtMethod.make("public void unscan(String className) {}", ctClass));
    ctClass.addMethod(CtMethod.make("public void rescan(Object classSource) {}", ctClass));
  }
}
