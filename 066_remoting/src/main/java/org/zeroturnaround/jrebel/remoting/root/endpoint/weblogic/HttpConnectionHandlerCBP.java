/*
 * Patches a server HTTP connection handler class with Javassist so that remoting requests to the
 * root URL are diverted before normal servlet handling. process checks the class's declared
 * members in a fixed order and runs the first matching patch method. Each patch adds the
 * JrRemotingRequestCloser interface with a jrClose method. It then injects a hook that calls
 * WeblogicUtil.interceptRemotingRequest and, when that returns a Runnable, prepares the request
 * and response, schedules the Runnable and returns early.
 */
package org.zeroturnaround.jrebel.remoting.root.endpoint.weblogic;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class HttpConnectionHandlerCBP extends CacheAwareJavassistClassBytecodeProcessor {
  private static final Logger log = LoggerFactory.getInstance().productPrefix("Remoting");

  /**
   * Holds the closer interface class once a patch method first loads it through classForName; it
   * stays null until then and is reused afterwards. weblogicUtilClass below is filled the same
   * way.
   */
  static Class jrRemotingRequestCloserClass;

  static Class weblogicUtilClass;

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // These imports let the injected source strings use simple names such as SocketMuxer and
    // WorkManagerFactory when Javassist compiles them against this pool.
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("weblogic.kernel");
    cp.importPackage("weblogic.work");
    cp.importPackage("weblogic.socket");
    cp.importPackage("weblogic.servlet.internal");
    
    // The probes run in order and the first match returns, so a class with an httpSocket field
    // gets patch12 even if it also declares resolveServletContext. If no probe matches, the class
    // is left unpatched and nothing is logged.
    try {
      ctClass.getDeclaredField("httpSocket");
      patch12(cp, ctClass);
      return;
    } catch(NotFoundException ignore) {
    }

    try {
      ctClass.getDeclaredMethod("resolveServletContext");
      patch1030(cp, ctClass);
      return;
    } catch(NotFoundException ignore) {
    }

    try {
      ctClass.getDeclaredMethod("dispatch");
      // The superclass's declared getSocketFilter is required because the injected jrClose calls
      // it.
      ctClass.getSuperclass().getDeclaredMethod("getSocketFilter");
      patch9plus(cp, ctClass);
      return;
    } catch(NotFoundException ignore) {
    }
  }

  void patch9plus(ClassPool cp, CtClass ctClass) throws NotFoundException, CannotCompileException {
    log.info("Patching root url remoting support for Weblogic 9+");
    ctClass.addInterface(cp.get((jrRemotingRequestCloserClass != null ? jrRemotingRequestCloserClass : (jrRemotingRequestCloserClass = classForName("org.zeroturnaround.javarebel.remoting.root.endpoint.util.JrRemotingRequestCloser"))).getName()));
    // jrClose ends the connection by telling the socket muxer that the handler's socket filter has
    // reached end of stream.
    ctClass.addMethod(CtNewMethod.make("public void jrClose() {  "
            + "SocketMuxer.getMuxer().deliverEndOfStream(this.getSocketFilter());"
            + "}",
            ctClass));

    // Every getNormalizedURI call inside dispatch is replaced. $_ = $proceed($$) keeps the
    // original result, then the hook asks for a remoting handler. A non-null Runnable enables
    // output, initialises input encoding and the input stream, schedules the Runnable on the
    // default work manager, and returns so the rest of dispatch is skipped. A null result falls
    // through unchanged.
    ctClass.getDeclaredMethod("dispatch").instrument(new ExprEditor() {
      @Override
      public void edit(MethodCall m) throws CannotCompileException {
        if ("getNormalizedURI".equals(m.getMethodName())) {
          m.replace("  $_ = $proceed($$);"
          + "  Runnable remotingHandler = " + (weblogicUtilClass != null ? weblogicUtilClass : (weblogicUtilClass = classForName("org.zeroturnaround.jrebel.remoting.root.endpoint.weblogic.WeblogicUtil"))).getName() + ".interceptRemotingRequest(request, response, this);"
          + "  if (remotingHandler != null) {"
          + "    response.getServletOutputStream().setWriteEnabled(true);"
          + "    request.initInputEncoding();"
          + "    initInputStream();"
          + "    WorkManagerFactory.getInstance().getDefault().schedule(remotingHandler);"
          + "    return;"
          + " }");
        }
      }
    });
  }

  void patch1030(ClassPool cp, CtClass ctClass) throws NotFoundException, CannotCompileException {
    log.info("Patching root url remoting support for Weblogic 1030");
    ctClass.addInterface(cp.get((jrRemotingRequestCloserClass != null ? jrRemotingRequestCloserClass : (jrRemotingRequestCloserClass = classForName("org.zeroturnaround.javarebel.remoting.root.endpoint.util.JrRemotingRequestCloser"))).getName()));
    ctClass.addMethod(CtNewMethod.make("public void jrClose() {  "
            + "SocketMuxer.getMuxer().deliverEndOfStream(this.getSocketFilter());"
            + "}",
            ctClass));

    // insertBefore places the same hook at the start of resolveServletContext, so its return skips
    // servlet context resolution for remoting requests.
    ctClass.getDeclaredMethod("resolveServletContext")
    .insertBefore("{"
            + "  Runnable remotingHandler = " + (weblogicUtilClass != null ? weblogicUtilClass : (weblogicUtilClass = classForName("org.zeroturnaround.jrebel.remoting.root.endpoint.weblogic.WeblogicUtil"))).getName() + ".interceptRemotingRequest(request, response, this);"
            + "  if (remotingHandler != null) {"
            + "    response.getServletOutputStream().setWriteEnabled(true);"
            + "    request.initInputEncoding();"
            + "    initInputStream();"
            + "    WorkManagerFactory.getInstance().getDefault().schedule(remotingHandler);"
            + "    return;"
            + " }"
            + "}");
  }

  void patch12(ClassPool cp, CtClass ctClass) throws NotFoundException, CannotCompileException {
    log.info("Patching root url remoting support for Weblogic 12+");
    ctClass.addInterface(cp.get((jrRemotingRequestCloserClass != null ? jrRemotingRequestCloserClass : (jrRemotingRequestCloserClass = classForName("org.zeroturnaround.javarebel.remoting.root.endpoint.util.JrRemotingRequestCloser"))).getName()));
    // This variant closes through the httpSocket field, which process has already confirmed
    // exists, instead of going through the socket muxer.
    ctClass.addMethod(CtNewMethod.make("public void jrClose() {  "
            + "httpSocket.closeConnection(null);"
            + "}",
            ctClass));

    ctClass.getDeclaredMethod("resolveServletContext")
    .insertBefore("{"
            + "  Runnable remotingHandler = " + (weblogicUtilClass != null ? weblogicUtilClass : (weblogicUtilClass = classForName("org.zeroturnaround.jrebel.remoting.root.endpoint.weblogic.WeblogicUtil"))).getName() + ".interceptRemotingRequest(request, response, this);"
            + "  if (remotingHandler != null) {"
            + "    response.getServletOutputStream().setWriteEnabled(true);"
            + "    request.initInputEncoding();"
            + "    initInputStream();"
            + "    WorkManagerFactory.getInstance().getDefault().schedule(remotingHandler);"
            + "    return;"
            + " }"
            + "}");
  }

  // Loads a class by name, reporting a missing class as NoClassDefFoundError
  static Class classForName(String name) {
    try {
      // Class.forName with one argument resolves through the loader of this class, not through the
      // cl parameter given to process.
      return Class.forName(name);
    } catch (ClassNotFoundException e) {
      throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
    }
  }
  
}
