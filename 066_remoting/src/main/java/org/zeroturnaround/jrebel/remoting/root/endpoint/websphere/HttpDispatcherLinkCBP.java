/*
 * Rewrites an HTTP dispatcher link class at load time so that remoting requests are taken out
 * before normal dispatch. It adds methods that let the class stand in as its own request facade,
 * response facade and closer, each delegating to the instance's `request`, `response` or `finish`.
 * It then edits `ready` so that, before the `discriminate` call, WebSphereUtil checks the request.
 * A matching request gets its handler run on the dispatcher's executor, and `ready` returns early.
 * Otherwise the original call proceeds unchanged.
 */
package org.zeroturnaround.jrebel.remoting.root.endpoint.websphere;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.remoting.RemotingRequestFacade;
import org.zeroturnaround.javarebel.remoting.RemotingResponseFacade;
import org.zeroturnaround.javarebel.remoting.root.endpoint.util.JrRemotingRequestCloser;

public class HttpDispatcherLinkCBP extends CacheAwareJavassistClassBytecodeProcessor {
  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // These imports let the source strings below use short names such as
    // HttpDispatcherLink$TaskWrapper, HttpDispatcher, Enumeration, Collections and InputStream.
    cp.importPackage("com.ibm.ws.http.dispatcher.internal");
    cp.importPackage("com.ibm.ws.http.dispatcher.internal.channel");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("java.io");
    cp.importPackage("java.util");

    ctClass.addInterface(cp.get(JrRemotingRequestCloser.class.getName()));
    // The remoting handler's finally block calls jrClose, which ends the link through its own
    // finish with a null argument.
    ctClass.addMethod(CtNewMethod.make("public void jrClose() {  finish(null);}", ctClass));

    ctClass.addInterface(cp.get(RemotingRequestFacade.class.getName()));
    // These three methods make `this` usable as the request argument that the injected code in
    // `ready` passes to interceptRemotingRequest.
    ctClass.addMethod(CtNewMethod.make("public String getHeader(String name) {  return request.getHeader(name);}", ctClass));
    ctClass.addMethod(CtNewMethod.make(
      "public Enumeration getHeaderNames() {  return Collections.enumeration(request.getHeaderNames());}",
      ctClass
    ));
    ctClass.addMethod(CtNewMethod.make(
      "public InputStream getInputStream() throws IOException {  return request.getBody();}",
      ctClass
    ));

    ctClass.addInterface(cp.get(RemotingResponseFacade.class.getName()));
    ctClass.addMethod(CtNewMethod.make(
      "public void setHeader(String name, String value) {  return response.setHeader(name, value);}",
      ctClass
    ));
    ctClass.addMethod(CtNewMethod.make(
      "public OutputStream getOutputStream() throws IOException {  return response.getBody();}",
      ctClass
    ));

    // Only calls named discriminate are replaced. When there is no handler, `$_ = $proceed($$)`
    // makes the original call and keeps its result. When there is a handler, it is wrapped in a
    // TaskWrapper bound to this link and submitted to the executor, and `ready` returns without
    // discriminating.
    ctClass.getDeclaredMethod("ready").instrument(new ExprEditor() {
      public void edit(MethodCall m) throws CannotCompileException {
        if ("discriminate".equals(m.getMethodName())) {
          m.replace("{"
                        + "  Runnable remotingHandler = " + WebSphereUtil.class.getName() + ".interceptRemotingRequest(request.getMethod(), request.getURI(), this, this, this);"
                        + "  if (remotingHandler != null) {"
                        + "    HttpDispatcherLink$TaskWrapper taskWrapper = new HttpDispatcherLink$TaskWrapper(remotingHandler, this);"
                        + "    HttpDispatcher.getExecutorService().execute(taskWrapper);"
                        + "    return;"
                        + "  } else {"
                        + "    $_ = $proceed($$);"
                        + "  }"
                        + "}");
        }
      }
    });
  }
}
