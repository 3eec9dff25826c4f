package org.zeroturnaround.javarebel.integration.servlet;

import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.bytecode.Descriptor;

/**
 * The servlet API (javax.servlet or jakarta.servlet) of a container class, and the calls of
 * {@link RequestIntegrationHook} that the processors of this package insert in its terms.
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

  /**
   * Makes the method hand its request and response (parameters number {@code request} and the
   * next) to the hook as it starts, pass on those the hook returns, and tell the hook when it ends.
   *
   * @param context the code that gives the application's context
   * @param answered the code that ends the method where a listener answered the request
   */
  void hook(CtMethod m, int request, String context, String answered) throws Exception {
    String req = "$" + request;
    String resp = "$" + (request + 1);
    m.insertBefore(
        "if (" + isHttp(req, resp) + ") {" +
        "  " + enter(context, req, resp) +
        "  if (__jr == null) " + answered +
        "  " + req + " = (" + pkg + ".http.HttpServletRequest) __jr[0];" +
        "  " + resp + " = (" + pkg + ".http.HttpServletResponse) __jr[1];" +
        "}");
    m.insertAfter("if (" + isHttp(req, resp) + ") " + exit(), true);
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
