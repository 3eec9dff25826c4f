/*
 * Rewrites the JAXB context implementation so each instance can rebuild itself after reloads. It
 * adds a reloader field and a field that records constructor arguments. It puts a reload check at
 * the start of every public instance method, including delegators added for inherited public
 * non-final methods. It implements JrContext: jrGetBeanClasses returns the keys of beanInfoMap,
 * and jrNewInstance calls the constructor whose parameter count matches the recorded arguments.
 */
package org.zeroturnaround.jrebel.jaxb.ibm.cbp;

import java.util.HashSet;
import java.util.Set;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.Modifier;
import org.zeroturnaround.javarebel.integration.support.CBPs;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.util.VersionStats;
import org.zeroturnaround.jrebel.jaxb.ibm.reload.JaxbContextReloader;
import org.zeroturnaround.jrebel.jaxb.ibm.reload.JrContext;

public class JAXBContextImplCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // These imports let the injected source name Set and VersionStats without package prefixes.
    cp.importPackage("java.util.Set");
    cp.importPackage(VersionStats.class.getName());

    // add fields to hold reloader
    ctClass.addField(CtField.make(
        "private final " + JaxbContextReloader.class.getName() + " __reloader = " +
        JaxbContextReloader.class.getName() + ".create(this);", ctClass));
    ctClass.addField(CtField.make("private Object[] jrConstructorArgs;", ctClass));

    // report version
    CBPs.process(cp, ctClass).insertAfterLeafCtors("VersionStats.reportPackageImplVersion(\"metro-jaxb\", getClass());");

    // add reload checks to all public methods
    Set<String> existingMethods = new HashSet<String>();
    // Name-plus-signature keys of the methods declared here stop the superclass pass from adding
    // duplicate delegators.
    for (CtMethod m : ctClass.getDeclaredMethods()) {
      if (Modifier.isPublic(m.getModifiers()) && !Modifier.isStatic(m.getModifiers())) {
        addReloadCheck(m);
        existingMethods.add(m.getName() + m.getSignature());
      }
    }
    
    // add missing methods
    CtClass c = ctClass.getSuperclass();
    // Walks superclasses up to but excluding Object; the nearest declaration of each key wins.
    while (c != null && !Object.class.getName().equals(c.getName())) {
      for (CtMethod m : c.getDeclaredMethods()) {
        int modifiers = m.getModifiers();
        if (Modifier.isPublic(modifiers) && !Modifier.isStatic(modifiers) && !Modifier.isFinal(modifiers)) {
          String key = m.getName() + m.getSignature();
          if (!existingMethods.contains(key)) {
            // The delegator overrides the inherited method and calls the superclass version, so
            // the reload check runs first.
            CtMethod delegate = CtNewMethod.delegator(m, ctClass);
            addReloadCheck(delegate);
            ctClass.addMethod(delegate);
            existingMethods.add(key);
          }
        }
      }
      c = c.getSuperclass();
    }

    // store constructor args in constructors
    CtConstructor[] constructors = ctClass.getDeclaredConstructors();
    for (CtConstructor ct : constructors) {
      // $args boxes the arguments into an Object[], e.g. (x, true) is stored as {x, Boolean.TRUE}.
      ct.insertAfter("jrConstructorArgs = $args;");
    }
    
    // implement JrContext methods
    ctClass.addInterface(cp.get(JrContext.class.getName()));
    ctClass.addMethod(CtNewMethod.make("public Set jrGetBeanClasses() {" +
        "  return beanInfoMap.keySet();" +
        "} ", ctClass));
    
    // Builds an if/else-if chain keyed only on argument count; constructors of 2 and 4 parameters
    // give if (len == 2) {return new C(a0, a1);} else if (len == 4) {...}, and when two
    // constructors share a count the first one listed wins.
    String body = "";
    for (CtConstructor ct : constructors) {
      CtClass[] paramTypes = ct.getParameterTypes();

      if (body.length() > 0) {
        body += " else ";
      }
      body += "if (jrConstructorArgs.length == " + ct.getParameterTypes().length + ") {";
      body += "  return new " + ctClass.getName() + "(";
      for (int i = 0; i < paramTypes.length; i++) {
        body += "    " + createConstructorParameterExpression(paramTypes, i);
        if (i < paramTypes.length - 1) {
          body += ", ";
        }
      }
      body += "  );";
      body += "}";
    }
    
    ctClass.addMethod(CtNewMethod.make("public " + JrContext.class.getName() + " jrNewInstance() throws Exception {" +
        "  " + body +
        "  throw new IllegalArgumentException(\"Constructor with \" + jrConstructorArgs.length + \" args not found in " + ctClass.getSimpleName() + "\");" +
        "} ", ctClass));
  }
  
  /**
   * boolean and int arguments are unboxed from their wrappers; any other type gets a cast to its
   * name, e.g. (java.util.Map)jrConstructorArgs[1].
   */
  private static String createConstructorParameterExpression(CtClass[] paramTypes, int i) {
    if (paramTypes[i].isPrimitive()) {
      if (CtClass.booleanType == paramTypes[i]) {
        return "((Boolean)jrConstructorArgs[" + i + "]).booleanValue()";
      }
      else if (CtClass.intType == paramTypes[i]) {
        return "((Integer)jrConstructorArgs[" + i + "]).intValue()";
      }
    }
    return "(" + paramTypes[i].getName() + ")jrConstructorArgs[" + i + "]";
  }

  /**
   * The null test also covers a public method that runs before the field initializer has set
   * __reloader.
   */
  private void addReloadCheck(CtMethod m) throws CannotCompileException {
    m.insertBefore("if (__reloader != null)" +
    "  __reloader.checkAndReload();");
  }

}
