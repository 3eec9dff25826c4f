/*
 * Rewrites two mergeRef overloads, one taking an EjbReferenceInfo and one an
 * EjbLocalReferenceInfo, so that each read of the replaceEntry field gives true while
 * OpenEjbReloader reports a reload in progress and the real value otherwise. The naming resources
 * parameter type is resolved first, because either of two class names may be present in the pool.
 */
package org.zeroturnaround.jrebel.openwebbeans.openejb;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.FieldAccess;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class TomcatJndiBuilderCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // Falls back to NamingResourcesImpl when the pool cannot find NamingResources;
    // getDeclaredMethod below throws if the chosen name does not match the real signature.
    String namingResources = "org.apache.catalina.deploy.NamingResources";
    if (cp.getOrNull(namingResources) == null) {
      namingResources = "org.apache.catalina.deploy.NamingResourcesImpl";
    }
    CtMethod m1 = ctClass.getDeclaredMethod("mergeRef",
      cp.get(new String[]{namingResources, "org.apache.openejb.assembler.classic.EjbReferenceInfo"}));
    processMergeRef(m1);
    CtMethod m2 = ctClass.getDeclaredMethod("mergeRef",
      cp.get(new String[]{namingResources, "org.apache.openejb.assembler.classic.EjbLocalReferenceInfo"}));
    processMergeRef(m2);
  }

  private void processMergeRef(CtMethod m) throws CannotCompileException {
    m.instrument(new ExprEditor() {
      @Override
      public void edit(FieldAccess f) throws CannotCompileException {
        // Only reads are rewritten, so writes to replaceEntry keep their original effect.
        if (f.isReader() && "replaceEntry".equals(f.getFieldName())) {
          f.replace("if (" + OpenEjbReloader.class.getName() + ".isReloading())  $_ = true;" +
            "else" +
            "  $_ = $proceed();"
          );
        }
      }
    });
  }

  @Override
  protected CachingPolicy getCachingPolicy(ClassPool cp, ClassLoader cl) {
    // Keying the cache on both names lets a cached result be reused only when the same one of the
    // two classes is present.
    return CachingPolicy.keyOnClasses(cp, new String[] {"org.apache.catalina.deploy.NamingResources"
      , "org.apache.catalina.deploy.NamingResourcesImpl"});
  }
}
