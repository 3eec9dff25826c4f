/*
 * Rewrites a Jetty handler collection's bytecode with Javassist so that each request is first
 * offered to JettyUtil.interceptRemotingRequest, and the handler returns at once when that call
 * returns true. process tries the Jetty 7-and-later handle signature first and falls back to the
 * Jetty 6 signature when a class or method it needs is not found. Both paths first define a
 * JettyRemotingFacade class in the handler's package, which wraps the servlet request and response
 * behind the remoting request and response facade interfaces.
 */
package org.zeroturnaround.jrebel.remoting.root.endpoint.jetty;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewConstructor;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.CtPrimitiveType;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class HandlerCollectionCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {

    // These imports let the Javassist compiler resolve the short names used in the injected
    // source, such as HttpServletRequest, Enumeration and IOException; importing the handler's own
    // package is what lets the inserted code name JettyRemotingFacade unqualified.
    cp.importPackage("javax.servlet.http");
    cp.importPackage("java.io");
    cp.importPackage("java.util");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage(ctClass.getPackageName());

    try {
      patchVersion7andLater(cp, cl, ctClass);
    }
    catch (NotFoundException e) {
      // The fallback calls generateFacadeClass a second time; any error from defining the facade
      // again is swallowed inside that method.
      patchVersion6(cp, cl, ctClass);
    }
  }

  /**
   * 7.* and later
   */
  void patchVersion7andLater(ClassPool cp, ClassLoader cl, CtClass ctClass) throws NotFoundException, CannotCompileException {

    generateFacadeClass(cp, cl, ctClass);

    CtMethod m = ctClass.getDeclaredMethod("handle",
        new CtClass[]{cp.getCtClass("java.lang.String"),
        cp.getCtClass("org.eclipse.jetty.server.Request"),
        cp.getCtClass("javax.servlet.http.HttpServletRequest"),
        cp.getCtClass("javax.servlet.http.HttpServletResponse")});

    // In Javassist $3 and $4 are the third and fourth parameters, the servlet request and
    // response; one facade object serves as both the request and the response facade. The early
    // return skips the original handle body, so no contained handler sees an intercepted request.
    m.insertBefore("{ JettyRemotingFacade requestFacade = new JettyRemotingFacade($3, $4); " +
        " if (" + JettyUtil.class.getName() + ".interceptRemotingRequest($3.getMethod(), $3.getRequestURI(), requestFacade, requestFacade)) { " +
        " return; }}");

  }

  /**
   * 6.*
   */
  void patchVersion6(ClassPool cp, ClassLoader cl, CtClass ctClass) throws NotFoundException, CannotCompileException {

    generateFacadeClass(cp, cl, ctClass);

    CtMethod m = ctClass.getDeclaredMethod("handle",
        new CtClass[]{cp.getCtClass("java.lang.String"),
        cp.getCtClass("javax.servlet.http.HttpServletRequest"),
        cp.getCtClass("javax.servlet.http.HttpServletResponse"),
        CtPrimitiveType.intType});

    // The Jetty 6 handle takes (target, request, response, dispatch), so the servlet request and
    // response are $2 and $3 here.
    m.insertBefore("{ JettyRemotingFacade requestFacade = new JettyRemotingFacade($2, $3); " +
        " if (" + JettyUtil.class.getName() + ".interceptRemotingRequest($2.getMethod(), $2.getRequestURI(), requestFacade, requestFacade)) { " +
        " return; }}");

  }

  /**
   * Static and synchronized, so facade generation is serialized across all instances of this
   * processor.
   */
  private static synchronized void generateFacadeClass(ClassPool cp, ClassLoader cl, CtClass ctClass)
      throws NotFoundException, CannotCompileException {
    try {
      String classname = ctClass.getPackageName() + ".JettyRemotingFacade";
      CtClass facadeClass = cp.makeClass(classname);
      facadeClass.addInterface(cp.get("org.zeroturnaround.javarebel.remoting.RemotingRequestFacade"));
      facadeClass.addInterface(cp.get("org.zeroturnaround.javarebel.remoting.RemotingResponseFacade"));
      facadeClass.addField(CtField.make("private HttpServletRequest request = null;", facadeClass));
      facadeClass.addField(CtField.make("private HttpServletResponse response = null;", facadeClass));
      facadeClass.addConstructor(CtNewConstructor.make(
          "public " + facadeClass.getSimpleName() + "(HttpServletRequest request, HttpServletResponse response) { " +
          " this.request = request; " +
          " this.response = response;" +
          "}",
          facadeClass));
      facadeClass.addMethod(CtNewMethod.make("public String getHeader(String name) { " +
          " return request.getHeader(name);" +
          "}",
          facadeClass));
      facadeClass.addMethod(CtNewMethod.make("public Enumeration getHeaderNames() { " +
          " return request.getHeaderNames();" +
          "}",
          facadeClass));
      facadeClass.addMethod(CtNewMethod.make("public InputStream getInputStream() throws IOException { " +
          " return request.getInputStream();" +
          "}",
          facadeClass));
      facadeClass.addMethod(CtNewMethod.make("public void setHeader(String name, String value) { " +
          " return response.setHeader(name, value);" +
          "}",
          facadeClass));
      facadeClass.addMethod(CtNewMethod.make("public OutputStream getOutputStream() throws IOException { " +
          " return response.getOutputStream();" +
          "}",
          facadeClass));

      // The facade is defined in the handler's own class loader, so the code inserted into handle
      // can resolve it.
      cp.toClass(facadeClass, cl, null);
    } catch (Throwable e) {
      // failures to generate the facade are ignored
    }
  }

  @Override
  protected CachingPolicy getCachingPolicy(ClassPool cp, ClassLoader cl) {
    // NEVER means results from this processor are not cached.
    return CachingPolicy.NEVER;
  }

}
