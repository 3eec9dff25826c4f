package org.zeroturnaround.javarebel.integration.servlet;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;

/**
 * Where a container starts the servlet container initializers of a web application (Tomcat's
 * StandardContext.startInternal, Jetty's ServletContainerInitializerHolder.doStart, Jetty 9's
 * ContainerInitializer.callStartup and ServletContextHandler.Initializer.doStart, Undertow's
 * DeploymentManagerImpl task), each one started goes to {@link ServletContainerInitializers#started}.
 */
public class ServletContainerInitializerCBP extends JavassistClassBytecodeProcessor {

  private final String methodName;

  /** @param methodName the method (each one of that name) that calls the initializers' onStartup */
  public ServletContainerInitializerCBP(String methodName) {
    this.methodName = methodName;
  }

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // GlassFish's StandardContext (no startInternal) is left to its own plug-in
    for (CtMethod m : ctClass.getDeclaredMethods()) {
      if (m.getName().equals(methodName))
        m.instrument(new JavassistUtil.MethodCallReplaceEditor("onStartup",
            "{ $_ = $proceed($$); " + ServletContainerInitializers.class.getName() + ".started($0, $1, $2); }"));
    }
  }
}
