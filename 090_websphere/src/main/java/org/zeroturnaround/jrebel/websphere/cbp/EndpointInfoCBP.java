/*
 * Rewrites the server's endpoint info class to implement JrEndpointInfo. It adds a slot for the
 * JRebel module info with a getter and setter. It also adds wrappers that expose the provider and
 * path class names, overwrite the app path, and compute an application path from a class.
 */
package org.zeroturnaround.jrebel.websphere.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.was.jaxrs.JrEndpointInfo;
import org.zeroturnaround.jrebel.websphere.internal.WebsphereJAXRSHelper;

public class EndpointInfoCBP extends CacheAwareJavassistClassBytecodeProcessor {

    public void process(ClassPool cp, ClassLoader classLoader, CtClass ctClass) throws Exception {
        cp.importPackage("org.zeroturnaround.jrebel.websphere.internal");
        cp.importPackage("java.util");
        cp.importPackage("org.zeroturnaround.jrebel");
        cp.importPackage("org.zeroturnaround.javarebel.was.jaxrs");

        ctClass.addInterface(cp.get(JrEndpointInfo.class.getName()));
        // Starts null and stays null until setJrJaxRsModuleInfo is called.
        ctClass.addField(CtField.make("JrJaxRsModuleInfo jrModuleInfo = null;", ctClass));
        ctClass.addMethod(CtNewMethod.make("public void setJrJaxRsModuleInfo(JrJaxRsModuleInfo moduleInfo) {" + "  this.jrModuleInfo = moduleInfo;" +
        		"}", ctClass));
        ctClass.addMethod(CtNewMethod.make("public JrJaxRsModuleInfo getJrJaxRsModuleInfo() {" +
            "  return this.jrModuleInfo;" +
            "}", ctClass));
        // Needs the target class to declare getProviderAndPathClassNames, or compilation of this
        // method fails.
        ctClass.addMethod(CtNewMethod.make("public Set jrGetProviderAndPathClassNames() {" +
            "  return getProviderAndPathClassNames(); }", ctClass));
        // Writes straight into the target's existing appPath field, which therefore must exist.
        ctClass.addMethod(CtNewMethod.make("public void setAppPath(String path) {" +
            "  appPath = path; }", ctClass));
        // Passes the server's UriEncoder class to the helper together with the class whose path is
        // read.
        ctClass.addMethod(CtNewMethod.make("public String getAppPathFromClass(Class clazz) {" +
            "  return " + WebsphereJAXRSHelper.class.getName() + ".getApplicationPathValue(clazz, com.ibm.ws.jaxrs20.utils.UriEncoder.class); }", ctClass));

    }
}
