/*
 * Makes the WebSphere servlet context facade class implement JrWrapperServletContext by adding a
 * jrGetServletContext method that returns the facade's own getIServletContext result.
 */
package org.zeroturnaround.jrebel.websphere.servlet.wlp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.util.JrWrapperServletContext;

/**
 * A bytecode processor to accompany the WebSphere version of ServletContextFacade
 *
 */
public class ServletContextFacadeCBP extends CacheAwareJavassistClassBytecodeProcessor {

    @Override
    public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
        cp.importPackage(JrWrapperServletContext.class.getName());
        ctClass.addInterface(cp.get(JrWrapperServletContext.class.getName()));
        // Javassist compiles this body against ctClass, so getIServletContext must be reachable
        // from the facade or a superclass; otherwise make throws and process fails.
        ctClass.addMethod(CtNewMethod.make("public Object jrGetServletContext() {  return getIServletContext();}", ctClass));
    }

}
