package org.zeroturnaround.javarebel.integration.servlet;

import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.bytecode.Descriptor;

/**
 * The servlet API (javax.servlet or jakarta.servlet) of a container class, as the processors of
 * this package name it in the code they insert.
 */
class ServletApi {

  private static final String HOOK = RequestIntegrationHook.class.getName();

  /** javax.servlet or jakarta.servlet */
  final String pkg;

  private ServletApi(String pkg) {
    this.pkg = pkg;
  }

  /** @return the API of the servlet types in the signatures of the class's methods of that name. */
  static ServletApi of(CtClass ctClass, String methodName) throws Exception {
    for (CtMethod m : ctClass.getDeclaredMethods(methodName)) {
      if (m.getSignature().contains("Ljakarta/servlet/"))
        return new ServletApi("jakarta.servlet");
    }
    return new ServletApi("javax.servlet");
  }

  /** @return the first method of that name and number of parameters that the class declares. */
  static CtMethod method(CtClass ctClass, String name, int params) throws Exception {
    for (CtMethod m : ctClass.getDeclaredMethods(name)) {
      if (Descriptor.numOfParameters(m.getSignature()) == params)
        return m;
    }
    throw new NoSuchMethodException(ctClass.getName() + "." + name);
  }

  /** @return code that declares {@code Object[] __jr}: the hook's answer for the request of the context. */
  String enter(String context, String request, String response) {
    return "Object[] __jr = " + HOOK + (pkg.startsWith("jakarta") ? ".enterJakarta(" : ".enter(") + context + ", " + request + ", " + response + ");";
  }

  /** @return code that is true where both are HTTP ones. */
  String isHttp(String request, String response) {
    return request + " instanceof " + pkg + ".http.HttpServletRequest && " + response + " instanceof " + pkg + ".http.HttpServletResponse";
  }

  String exit() {
    return HOOK + ".exit();";
  }
}
