/*
 * Patches the IBM REST servlet so a JRebel reload can mark it dirty. On the next request the
 * servlet destroys and re-initialises its endpoint. It also adds jrRegister, which passes the
 * endpoint, servlet context, name, config and servlet itself to the endpoint's module info. A
 * marker field makes a second pass over the same class a no-op.
 */
package org.zeroturnaround.jrebel.websphere.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.bytecode.DuplicateMemberException;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;
import org.zeroturnaround.javarebel.was.jaxrs.JrIBMRestServlet;
import org.zeroturnaround.jrebel.websphere.WebsphereJAXRS2Plugin;

public class IBMRestServletCBP extends CacheAwareJavassistClassBytecodeProcessor {
    public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
        // marker field: if it already exists, the class has been patched before
        try {
            CtField processed = CtField.make("private boolean __processed20;", ctClass);
            ctClass.addField(processed);
        } catch (DuplicateMemberException certainOsgi) {
            return;
        }
        // Only direct subclasses of HttpServlet are patched further. The marker field has already
        // been added when this returns.
        if (!"javax.servlet.http.HttpServlet".equals(ctClass.getSuperclass().getName())) {
            return;
        }
        cp.importPackage("java.util");
        cp.importPackage("com.ibm.ws.webcontainer.webapp");
        cp.importPackage("java.io");
        cp.importPackage("org.zeroturnaround.javarebel");
        cp.importPackage("org.zeroturnaround.jrebel.websphere.internal");
        cp.importPackage("org.zeroturnaround.jrebel");
        cp.importPackage("org.zeroturnaround.javarebel.was.jaxrs");

        // Static logger named by the plugin's product prefix, used by the injected service and
        // jrRegister code.
        CtField logger = CtField.make("private static final Logger jrLogger = LoggerFactory.getLogger(\"" + WebsphereJAXRS2Plugin.PRODUCT_PREFIX + "\");", ctClass);
        ctClass.addField(logger);

        patchLiberty(cp, ctClass);
    }

    /**
     * Adds the JrIBMRestServlet interface, the dirty flag, jrMarkDirty, the service hook and
     * jrRegister. The service hook references the endpoint field, and jrRegister references the
     * jrLogger field added by process.
     */
    private void patchLiberty(ClassPool cp, CtClass ctClass) throws CannotCompileException, NotFoundException {
        cp.importPackage("com.ibm.wsspi.webcontainer.servlet");

        ctClass.addInterface(cp.get(JrIBMRestServlet.class.getName()));
        // Volatile so the unlocked first read in service sees a jrMarkDirty made on another
        // thread. The read is repeated inside the lock.
        ctClass.addField(CtField.make("private volatile boolean jrIsDirty;", ctClass));
        ctClass.addMethod(CtNewMethod.make("public " +
            " void jrMarkDirty() {" +
            "  this.jrIsDirty = true;" +
            "}",
            ctClass));

        // The flag is cleared first, under a lock, before destroy and init, so each jrMarkDirty causes
        // at most one recreation, on the next request.
        ctClass.getDeclaredMethod("service").insertBefore("{" +
            "  if (jrIsDirty) { synchronized (this) { if (jrIsDirty) {" +
            "    jrIsDirty = false;" +
            "    jrLogger.info(\"Endpoint reloaded, recreate\");" +
            "    this.endpoint.destroy();" +
                 (JavassistUtil.hasDeclaredField(ctClass, "providerFactoryService") ?
            "       this.endpoint.init(getServletConfig(), this.providerFactoryService);" : "       this.endpoint.init(getServletConfig());") +
            "  } } }" +
            "}");
        // The IServletConfig cast runs only when the endpoint is a JrJaxRsWebEndpoint, and then
        // config must be an IServletConfig. A non-matching endpoint or a null module info only
        // logs a warning and registers nothing.
        ctClass.addMethod(CtNewMethod.make("public void jrRegister(Object config) {" +
            "  if (endpoint instanceof JrJaxRsWebEndpoint) {" +
            "    IServletConfig sconfig = (IServletConfig)config;" +
            "    JrJaxRsModuleInfo jrModuleInfo = ((JrJaxRsWebEndpoint)endpoint).getJrJaxRsModuleInfo();" +
            "    if (jrModuleInfo != null) {" +
            "      jrModuleInfo.registerJrJaxRsWebEndpoint(" +
            "        sconfig.getServletContext(), " +
            "        sconfig.getServletName(), " +
            "        (JrJaxRsWebEndpoint)endpoint, " +
            "        sconfig," +
            "        this" +
            "      );" +
            "    } else {" +
            "      jrLogger.warn(\"jrModuleInfo is null in {}\", endpoint);" +
            "    }" +
            "  } else {" +
            "    jrLogger.warn(\"endpoint {} not JrJaxRsWebEndpoint in {}\", endpoint, this);" +
            "  }" +
            "}", ctClass));

    }
}
