package org.zeroturnaround.javarebel.integration.util;

import java.util.Collection;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtBehavior;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.Modifier;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.bytecode.MethodInfo;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.StopWatch;

/**
 * Questions and edits about a javassist class that the class processors ask often. The has* and
 * get* forms answer false or null where the class, field or method isn't there.
 */
public class JavassistUtil {

  /** Replaces each call of the named method with the given code ($_, $proceed, $$ as usual). */
  public static class MethodCallReplaceEditor extends ExprEditor {
    private final String methodName;
    private final String replacement;
    int replaced;

    public MethodCallReplaceEditor(String methodName, String replacement) {
      this.methodName = methodName;
      this.replacement = replacement;
    }

    public void edit(MethodCall m) throws CannotCompileException {
      if (m.getMethodName().equals(methodName)) {
        m.replace(replacement);
        replaced++;
      }
    }
  }

  /** Like {@link MethodCallReplaceEditor}, but fails where the method calls the named method nowhere. */
  public static ExprEditor strictMethodCallReplacer(final String methodName, String replacement) {
    return new MethodCallReplaceEditor(methodName, replacement) {
      public boolean doit(CtClass clazz, MethodInfo minfo) throws CannotCompileException {
        boolean edited = super.doit(clazz, minfo);
        if (replaced == 0)
          throw new CannotCompileException("No call of " + methodName + " in " + clazz.getName() + "." + minfo.getName());
        return edited;
      }
    };
  }

  public static boolean hasClass(ClassPool cp, String className) {
    return cp.find(className) != null;
  }

  public static boolean hasDeclaredField(CtClass ctClass, String fieldName) {
    return getDeclaredField(ctClass, fieldName) != null;
  }

  public static CtField getDeclaredField(CtClass ctClass, String fieldName) {
    for (CtField f : ctClass.getDeclaredFields()) {
      if (f.getName().equals(fieldName))
        return f;
    }
    return null;
  }

  public static boolean hasDeclaredMethod(CtClass ctClass, String methodName) {
    return getDeclaredMethod(ctClass, methodName) != null;
  }

  /** @return whether the class declares the method with parameters of the named types. */
  public static boolean hasDeclaredMethod(ClassPool cp, CtClass ctClass, String methodName, String[] paramTypes) {
    return getDeclaredMethod(ctClass, methodName, paramTypes) != null;
  }

  public static boolean hasDeclaredMethod(ClassPool cp, String className, String methodName) {
    CtClass ctClass = cp.getOrNull(className);
    return ctClass != null && hasDeclaredMethod(ctClass, methodName);
  }

  public static boolean hasDeclaredMethod(ClassPool cp, String className, String methodName, String[] paramTypes) {
    CtClass ctClass = cp.getOrNull(className);
    return ctClass != null && hasDeclaredMethod(cp, ctClass, methodName, paramTypes);
  }

  public static boolean hasDeclaredConstructor(ClassPool cp, String className, String[] paramTypes) {
    CtClass ctClass = cp.getOrNull(className);
    if (ctClass == null)
      return false;
    for (CtConstructor c : ctClass.getDeclaredConstructors()) {
      if (paramsMatch(c, paramTypes))
        return true;
    }
    return false;
  }

  /** @return whether the class has, declared or inherited, the method of the given descriptor. */
  public static boolean hasMethod(CtClass ctClass, String methodName, String descriptor) {
    try {
      ctClass.getMethod(methodName, descriptor);
      return true;
    }
    catch (NotFoundException e) {
      return false;
    }
  }

  /** @return whether the type of the named field has, declared or inherited, the method. */
  public static boolean hasMethodOnField(CtClass ctClass, String fieldName, String methodName, String[] paramTypes) {
    try {
      CtClass type = ctClass.getField(fieldName).getType();
      for (CtMethod m : type.getMethods()) {
        if (m.getName().equals(methodName) && paramsMatch(m, paramTypes))
          return true;
      }
    }
    catch (NotFoundException e) {
      // no such field or type
    }
    return false;
  }

  /** @return the first method of the given name that the class declares, or null. */
  public static CtMethod getDeclaredMethod(CtClass ctClass, String methodName) {
    for (CtMethod m : ctClass.getDeclaredMethods()) {
      if (m.getName().equals(methodName))
        return m;
    }
    return null;
  }

  public static CtMethod getDeclaredMethod(CtClass ctClass, String methodName, Class<?>[] paramTypes) {
    String[] names = new String[paramTypes.length];
    for (int i = 0; i < names.length; i++) {
      Class<?> c = paramTypes[i];
      String dims = "";
      for (; c.isArray(); c = c.getComponentType())
        dims += "[]";
      names[i] = c.getName() + dims;
    }
    return getDeclaredMethod(ctClass, methodName, names);
  }

  /** @param paramTypes the parameter types' names as javassist gives them ("java.lang.String[]"). */
  public static CtMethod getDeclaredMethod(CtClass ctClass, String methodName, String[] paramTypes) {
    for (CtMethod m : ctClass.getDeclaredMethods()) {
      if (m.getName().equals(methodName) && paramsMatch(m, paramTypes))
        return m;
    }
    return null;
  }

  /**
   * @param descriptor the method's descriptor, or its start: "(Ljava/lang/String;)" matches the
   *          method of that one parameter whatever it returns.
   */
  public static CtMethod getDeclaredMethodByDescriptor(CtClass ctClass, String methodName, String descriptor) throws NotFoundException {
    for (CtMethod m : ctClass.getDeclaredMethods()) {
      if (m.getName().equals(methodName) && m.getSignature().startsWith(descriptor))
        return m;
    }
    throw new NotFoundException(methodName + descriptor + " in " + ctClass.getName());
  }

  /** @return the first of the named methods that the class declares, or null. */
  public static CtMethod getFirstExistingMethod(CtClass ctClass, String[] methodNames) {
    for (String name : methodNames) {
      CtMethod m = getDeclaredMethod(ctClass, name);
      if (m != null)
        return m;
    }
    return null;
  }

  /**
   * Chains lookups of alternative methods: returns found where a method was found already, else the
   * declared method of the given name and parameters, or null.
   */
  public static CtMethod getFirstExistingMethod(CtMethod found, ClassPool cp, CtClass ctClass, String methodName, String[] paramTypes) {
    return found != null ? found : getDeclaredMethod(ctClass, methodName, paramTypes);
  }

  public static boolean implementsInterface(CtClass ctClass, String interfaceName) {
    try {
      for (CtClass c = ctClass; c != null; c = c.getSuperclass()) {
        for (CtClass i : c.getInterfaces()) {
          if (i.getName().equals(interfaceName) || implementsInterface(i, interfaceName))
            return true;
        }
      }
    }
    catch (NotFoundException e) {
      // a supertype is missing
    }
    return false;
  }

  /** @return whether code compiled into the class can name the field: declared, or inherited and not private. */
  public static boolean isFieldVisible(CtClass ctClass, String fieldName) {
    try {
      CtField f = ctClass.getField(fieldName);
      return f.getDeclaringClass() == ctClass || !Modifier.isPrivate(f.getModifiers());
    }
    catch (NotFoundException e) {
      return false;
    }
  }

  /** @return whether code compiled into the class can call the method: declared, or inherited and not private. */
  public static boolean isMethodVisible(CtClass ctClass, String methodName) {
    for (CtMethod m : ctClass.getMethods()) {
      if (m.getName().equals(methodName))
        return true;
    }
    return getDeclaredMethod(ctClass, methodName) != null;
  }

  public static void makeFieldPublic(CtClass ctClass, String fieldName) {
    CtField f = declaredField(ctClass, fieldName);
    f.setModifiers(Modifier.setPublic(f.getModifiers()));
  }

  public static void removeFinalModifer(CtClass ctClass, String fieldName) {
    CtField f = declaredField(ctClass, fieldName);
    f.setModifiers(f.getModifiers() & ~Modifier.FINAL);
  }

  private static CtField declaredField(CtClass ctClass, String fieldName) {
    CtField f = getDeclaredField(ctClass, fieldName);
    if (f == null)
      throw new IllegalArgumentException("No field " + fieldName + " in " + ctClass.getName());
    return f;
  }

  /** Imports the packages of the return and parameter types of the method. */
  public static void importSignatureUsedPackage(ClassPool cp, CtMethod method) throws NotFoundException {
    importPackageOf(cp, method.getReturnType());
    for (CtClass c : method.getParameterTypes())
      importPackageOf(cp, c);
  }

  /** Imports the packages of all the classes that the class refers to. */
  public static void importUsedPackage(ClassPool cp, CtClass ctClass) {
    cp.importPackage(ctClass.getPackageName());
    Collection<String> refs = ctClass.getRefClasses();
    for (String name : refs) {
      int dot = name.lastIndexOf('.');
      if (dot > 0)
        cp.importPackage(name.substring(0, dot));
    }
  }

  private static void importPackageOf(ClassPool cp, CtClass c) throws NotFoundException {
    while (c.isArray())
      c = c.getComponentType();
    if (!c.isPrimitive() && c.getPackageName() != null)
      cp.importPackage(c.getPackageName());
  }

  /**
   * Copies a parameter into a new local variable at the start of the method, so inserted code can
   * read it where $n means something else (in a replaced call, say).
   *
   * @param index the parameter's number, from 1.
   */
  public static void addLocalForParameter(CtMethod method, int index, String localName) throws NotFoundException, CannotCompileException {
    method.addLocalVariable(localName, method.getParameterTypes()[index - 1]);
    method.insertBefore(localName + " = $" + index + ";");
  }

  /** Times each run of the method and logs it at trace level to the product's log. */
  public static void createMethodStopWatch(CtMethod method, String product, String name) throws NotFoundException, CannotCompileException {
    String sw = "__jrStopWatch";
    method.addLocalVariable(sw, method.getDeclaringClass().getClassPool().get(StopWatch.class.getName()));
    method.insertBefore(sw + " = " + LoggerFactory.class.getName() + ".getLogger(\"" + product + "\").createStopWatch(\"" + name + "\");");
    method.insertAfter("if (" + sw + " != null) " + sw + ".stop();", true);
  }

  private static boolean paramsMatch(CtBehavior b, String[] paramTypes) {
    try {
      CtClass[] types = b.getParameterTypes();
      if (types.length != paramTypes.length)
        return false;
      for (int i = 0; i < types.length; i++) {
        if (!types[i].getName().equals(paramTypes[i]))
          return false;
      }
      return true;
    }
    catch (NotFoundException e) {
      return false;
    }
  }
}
