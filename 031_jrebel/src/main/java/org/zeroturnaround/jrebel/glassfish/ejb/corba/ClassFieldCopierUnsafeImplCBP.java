/*
 * Rewrites a field-copier class so that objects of reloadable classes get their fields copied by a
 * reflection helper instead of through a field list gathered at construction. Constructors that
 * call super have their getDeclaredFields call replaced. For a reloadable class that call yields
 * an empty array and sets the added flag, and the copy method then copies the declared fields
 * itself.
 */
package org.zeroturnaround.jrebel.glassfish.ejb.corba;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.ReflectionUtil;

public class ClassFieldCopierUnsafeImplCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("org.zeroturnaround.javarebel");

    //add private boolean isReloadableClass
    ctClass.addField(CtField.make("private boolean isReloadableClass;", ctClass));

    // Only constructors whose body calls super are edited; ones that delegate to this(...) are
    // left as they are.
    for (CtConstructor c : ctClass.getDeclaredConstructors()) {
      if (c.callsSuper()) {
        // For reloadable classes skip the declared fields lookup and mark the class instead
        c.instrument(new ExprEditor() {
          public void edit(MethodCall m) throws CannotCompileException {
            if ("getDeclaredFields".equals(m.getMethodName())) {
              // $0 is the Class being queried, so a reloadable class looks field-less to the
              // constructor while every other class still gets its real fields.
              m.replace("if (ReloaderFactory.getInstance().isReloadableClass($0)) {  isReloadableClass = true;  $_ = new java.lang.reflect.Field[0];}else {  $_ = $proceed($$);}");
            }
          }
        });
      }
    }

    // there are two possible names
    CtMethod copyMethod;
    try {
      // noDebugCopy is tried first; if neither name exists, the second lookup throws
      // NotFoundException out of process.
      copyMethod = ctClass.getDeclaredMethod("noDebugCopy");
    } catch (NotFoundException e) {
      copyMethod = ctClass.getDeclaredMethod("copy");
    }
    //if isReloadableClass == true then copy the fields by ourselves

    String fieldCopyCall = "if (isReloadableClass) {  " + ReflectionUtil.class.getName() + ".copyDeclaredFields(myClass, source, result);}";
    // The added code runs after the method's own body on normal return and relies on myClass,
    // source and result resolving inside that method.
    copyMethod.insertAfter(fieldCopyCall);
  }

}
