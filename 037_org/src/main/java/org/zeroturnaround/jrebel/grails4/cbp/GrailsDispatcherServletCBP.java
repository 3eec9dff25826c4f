/*
 * Rewrites a dispatcher servlet class so that each request first gives the Grails4Reloader
 * singleton a chance to reload, then continues into the inherited doService. The injected members
 * are compiled by Javassist from Java source strings, so the package imports and fields must be
 * set up before the method is added.
 */
package org.zeroturnaround.jrebel.grails4.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;

public class GrailsDispatcherServletCBP extends CacheAwareJavassistClassBytecodeProcessor {

    @Override
    public void process(ClassPool cc, ClassLoader classLoader, CtClass ctClass) throws Exception {
        // The injected source uses short type names, so Javassist resolves them through these
        // package imports.
        cc.importPackage("java.util");
        cc.importPackage("org.zeroturnaround.javarebel");
        cc.importPackage("org.zeroturnaround.jrebel.grails4");

        // Throws if the direct superclass does not itself declare doService.
        CtMethod superMethod = ctClass.getSuperclass().getDeclaredMethod("doService");
        // Imports the packages of the superclass method's signature types, so the request and
        // response types in the override resolve.
        JavassistUtil.importSignatureUsedPackage(cc, superMethod);

        // Added before the method, because the method body refers to this field when it is
        // compiled.
        ctClass.addField(CtField.make("private static final Logger JR_LOG = LoggerFactory.getLogger(\"Grails4\");", ctClass));

        // Set once at class initialization; the override checks it for null before calling it.
        ctClass.addField(CtField.make(
                "private static final Grails4Reloader _reloader = " +
                        "org.zeroturnaround.jrebel.grails4.Grails4Reloader.getInstance();",
                ctClass));

        // Override doService so the reloader gets a chance to reload before each request is dispatched
        ctClass.addMethod(CtNewMethod.make(
                "protected void doService(HttpServletRequest request, HttpServletResponse response) throws Exception {" +
                        "  if (_reloader != null) {" +
                        "    _reloader.beforeDispatch();" +
                        "  } else {" +
                        "    JR_LOG.debug(\"Reloader is null in GrailsDispatcherServlet.\");" +
                        "  }" +
                        "  super.doService(request, response);" +
                        "}",
                ctClass));

    }
}
