/*
 * Rewrites the loaded class's bytecode with Javassist so that it implements JrAnnotationFinder.
 * Each interface method gets a generated body that calls getDelegate() and forwards the call only
 * when that delegate is itself a JrAnnotationFinder. The bodies are compiled from source strings
 * against the class's own pool, so the imports they rely on must be set first.
 */
package org.zeroturnaround.jrebel.openwebbeans.openejb;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.jrebel.openwebbeans.xbean.AnnotationFinderHelper;
import org.zeroturnaround.jrebel.openwebbeans.xbean.JrAnnotationFinder;

/**
 * FinderFactory.ModuleLimitedFinder: forwards the JrAnnotationFinder calls to its delegate.
 */
public class FinderFactoryModuleLimitedFinderCBP extends CacheAwareJavassistClassBytecodeProcessor {
  public void process(ClassPool cp, ClassLoader cl, final CtClass ctClass) throws Exception {
    // Lets the generated source use the simple names Map and Set, which the bodies below need to
    // compile.
    cp.importPackage("java.util");
    // Declaring the interface adds none of its methods. Each one is supplied below, compiled in
    // the context of ctClass so that getDelegate() resolves to the class's own method.
    ctClass.addInterface(cp.get(JrAnnotationFinder.class.getName()));
    // When the delegate is not a JrAnnotationFinder, no rescan happens and false is returned.
    ctClass.addMethod(CtNewMethod.make("public boolean rescan() {"
        + "  if (getDelegate() instanceof " + JrAnnotationFinder.class.getName() + ") {"
        + "    return ((" + JrAnnotationFinder.class.getName() + ")getDelegate()).rescan();"
        + "  }"
        + "  return false;"
    + "}", ctClass));
    ctClass.addMethod(CtNewMethod.make("public void rescan(Map replacedClassloaders) {"
        + "  if (getDelegate() instanceof " + JrAnnotationFinder.class.getName() + ") {"
        + "    ((" + JrAnnotationFinder.class.getName() + ")getDelegate()).rescan(replacedClassloaders);"
        + "  }"
    + "}", ctClass));
    ctClass.addMethod(CtNewMethod.make("public void reset() {"
        + "  if (getDelegate() instanceof " + JrAnnotationFinder.class.getName() + ") {"
        + "    ((" + JrAnnotationFinder.class.getName() + ")getDelegate()).reset();"
        + "  }"
    + "}", ctClass));
    // Returns null, not an empty set, when the delegate is not a JrAnnotationFinder.
    ctClass.addMethod(CtNewMethod.make("public Set newClasses() {"
        + "  if (getDelegate() instanceof " + JrAnnotationFinder.class.getName() + ") {"
        + "    return ((" + JrAnnotationFinder.class.getName() + ")getDelegate()).newClasses();"
        + "  }"
        + "  return null;"
    + "}", ctClass));
    // The helper of the delegate finder, which the reloaders rescan through.
    ctClass.addMethod(CtNewMethod.make("public " + AnnotationFinderHelper.class.getName() + " getAnnotationFinderHelper() {"
        + "  if (getDelegate() instanceof " + JrAnnotationFinder.class.getName() + ") {"
        + "    return ((" + JrAnnotationFinder.class.getName() + ")getDelegate()).getAnnotationFinderHelper();"
        + "  }"
        + "  return null;"
    + "}", ctClass));
    // Like reset and rescan(Map), this does nothing when the delegate is of another type.
    ctClass.addMethod(CtNewMethod.make("public void clearState() {"
        + "  if (getDelegate() instanceof " + JrAnnotationFinder.class.getName() + ") {"
        + "    ((" + JrAnnotationFinder.class.getName() + ")getDelegate()).clearState();"
        + "  }"
    + "}", ctClass));
  }
}
