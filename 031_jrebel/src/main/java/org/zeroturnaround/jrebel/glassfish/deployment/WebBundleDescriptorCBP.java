/*
 * Prepares a web bundle descriptor class for reloading. ejbReferences, webComponentDescriptors and
 * urlPattern2ServletName are made public and non-final, on the class or its superclass, and two
 * transient sets are added beside them. Reads of the first two fields in the class's own methods
 * are redirected to those sets while GlassFishReloader reports a reload. Added methods jrClear and
 * jrRestore start and merge back the sets, and visit first calls jrSaveValidator.
 */
package org.zeroturnaround.jrebel.glassfish.deployment;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.FieldAccess;
import org.zeroturnaround.bundled.javassist.expr.NewExpr;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;
import org.zeroturnaround.jrebel.core.glassfish.GlassFishReloader;
import org.zeroturnaround.jrebel.core.glassfish.deployment.JrWebBundleDescriptor;

public class WebBundleDescriptorCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, final CtClass ctClass) throws Exception {
    // Fields declared in this class itself
    if(JavassistUtil.getDeclaredField(ctClass, "ejbReferences") != null) {
      modifyField(ctClass, "ejbReferences");
      modifyField(ctClass, "webComponentDescriptors");
      modifyField(ctClass, "urlPattern2ServletName");
      ctClass.addField(CtField.make("public transient java.util.Set jrNewEjbReferences;", ctClass));
      ctClass.addField(CtField.make("public transient java.util.Set jrNewWebComponentDescriptors;", ctClass));
    }

    // This runs for every processed class, including those where no visit method is found and
    // processing stops right after.
    instrumentFieldReads(ctClass);
    
    CtMethod visitMethod = getVisitMethod(cp, ctClass);
    if(visitMethod == null) {
      return;
    }
    
    // The jrNewEjbReferences check keeps several subclasses sharing one superclass from adding the
    // fields twice; both fields are always added together.
    if(JavassistUtil.getDeclaredField(ctClass, "ejbReferences") == null) { // if not defined instrument super class
      modifyField(ctClass.getSuperclass(), "ejbReferences");
      modifyField(ctClass.getSuperclass(), "webComponentDescriptors");
      modifyField(ctClass.getSuperclass(), "urlPattern2ServletName");
      if(JavassistUtil.getDeclaredField(ctClass.getSuperclass(), "jrNewEjbReferences") == null) {
        ctClass.getSuperclass().addField(CtField.make("public transient java.util.Set jrNewEjbReferences;", ctClass.getSuperclass()));
        ctClass.getSuperclass().addField(CtField.make("public transient java.util.Set jrNewWebComponentDescriptors;", ctClass.getSuperclass()));
      }
    }
    
    cp.importPackage("java.util");
    cp.importPackage("com.sun.enterprise.deployment");
    cp.importPackage("com.sun.enterprise.deployment.util");
    cp.importPackage("org.glassfish.web.deployment.util");
    cp.importPackage("org.glassfish.deployment.common");
    ctClass.addInterface(cp.get(JrWebBundleDescriptor.class.getName()));
    
    // jrSaveValidator receives the visitor before the original visit body runs. jrClear gives both
    // jr sets fresh empty OrderedSets and nulls urlPattern2ServletName, but only when the class
    // declares that field itself. jrRestore puts new entries before the old ones: new {A,B} and
    // old {B,C} merge to A, B, C. The jr set is then nulled, so reads go back to the field.
    visitMethod.insertBefore("{jrSaveValidator($1);}");
    
    // jrClear
    ctClass.addMethod(CtNewMethod.make(
      "public void jrClear() {" +
      "  jrNewEjbReferences = new OrderedSet();" +
      "  jrNewWebComponentDescriptors = new OrderedSet();" +
      "  " + (JavassistUtil.hasDeclaredField(ctClass, "urlPattern2ServletName") ? "urlPattern2ServletName = null;" : "") +
      "}" , ctClass));

    // jrRestore
    ctClass.addMethod(CtNewMethod.make(
      "public void jrRestore() {" +
      "  if (jrNewEjbReferences != null) {" +
      "    OrderedSet merged = new OrderedSet(jrNewEjbReferences);" +
      "    merged.addAll(ejbReferences);" +
      "    ejbReferences = merged;" +
      "    jrNewEjbReferences = null;" +
      "  }" +
      "  if (jrNewWebComponentDescriptors != null) {" +
      "    OrderedSet merged = new OrderedSet(jrNewWebComponentDescriptors);" +
      "    merged.addAll(webComponentDescriptors);" +
      "    webComponentDescriptors = merged;" +
      "    jrNewWebComponentDescriptors = null;" +
      "  }" +
      "}" , ctClass));
    
    // getEjbReferenceDescriptors returns the collection itself instead of a copy
    try {
      // Every (Collection) constructor in the method is replaced by its argument. Because field
      // reads were redirected earlier, during a reload the returned collection can be
      // jrNewEjbReferences itself.
      ctClass.getDeclaredMethod("getEjbReferenceDescriptors").instrument(new ExprEditor() {
        public void edit(NewExpr e) throws CannotCompileException {
          if(e.getSignature().equals("(Ljava/util/Collection;)V")) {
            e.replace("$_ = $1;");
          }
        }
      });
    }
    catch (NotFoundException e) {
      // method not present in this version
    }
  }
  
  /**
   * The full class name is spliced into the injected source, so GlassFishReloader needs no import
   * in the ClassPool.
   */
  private static final String RELOADER_CLASS = GlassFishReloader.class.getName();
  
  private void instrumentFieldReads(CtClass ctClass) {
    // Only methods declared in this class are rewritten; methods of subclasses or the superclass
    // keep reading the fields directly. Writes pass through unchanged, and $r casts each
    // redirected set to the field's type.
    for(CtMethod method: ctClass.getDeclaredMethods()) {
      try {
        method.instrument(new ExprEditor() {
          public void edit(FieldAccess f) throws CannotCompileException {
            if(!f.isReader()) return;
            if("ejbReferences".equals(f.getFieldName())) {
              f.replace(
              "{" +
              "  if (" + RELOADER_CLASS + ".isReloading() && $0.jrNewEjbReferences != null) {" +
              "    $_ = ($r) $0.jrNewEjbReferences;" +
              "  } else {" +
              "    $_ = $proceed($$);" +
              "  }" +
              "}");
            }
            else if("webComponentDescriptors".equals(f.getFieldName())) {
              f.replace(
              "{" +
              "  if (" + RELOADER_CLASS + ".isReloading() && $0.jrNewWebComponentDescriptors != null) {" +
              "    $_ = ($r) $0.jrNewWebComponentDescriptors;" +
              "  } else {" +
              "    $_ = $proceed($$);" +
              "  }" +
              "}");
            }
          }
        });
      }
      catch(CannotCompileException e) {
        // skip methods that cannot be instrumented
      }
    }
  }

  /**
   * The three visitor parameter types are tried in order, and the first match wins. Null means
   * none exists, which makes process stop after instrumentFieldReads.
   */
  private CtMethod getVisitMethod(ClassPool cp, CtClass ctClass) throws NotFoundException {
    try {
      return JavassistUtil.getDeclaredMethodByDescriptor(ctClass, "visit", "(Lcom/sun/enterprise/deployment/util/WebBundleVisitor;)");
    } catch (NotFoundException e) {
      try {
        return JavassistUtil.getDeclaredMethodByDescriptor(ctClass, "visit", "(Lorg/glassfish/web/deployment/util/WebBundleVisitor;)");
      } catch (NotFoundException e1) {
        try {
          return JavassistUtil.getDeclaredMethodByDescriptor(ctClass, "visit", "(Lcom/sun/enterprise/deployment/util/ComponentVisitor;)");
        } catch (NotFoundException e2) {
          return null;
        } 
      } 
    }
  }

  /**
   * Removing final lets jrRestore assign merged sets to these fields.
   */
  private void modifyField(CtClass ctClass, String field) {
    JavassistUtil.makeFieldPublic(ctClass, field);
    JavassistUtil.removeFinalModifer(ctClass, field);
  }
}
