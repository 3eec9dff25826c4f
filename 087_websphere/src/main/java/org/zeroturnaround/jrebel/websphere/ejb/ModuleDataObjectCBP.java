/*
 * Instruments a WebSphere module metadata class by adding a getDeployedModule method suited to the
 * server's MDOFields layout. When the class declares ivScannedClasses, it also gives that field a
 * fresh HashSet after construction.
 */
package org.zeroturnaround.jrebel.websphere.ejb;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.integration.support.CBPs;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;

public class ModuleDataObjectCBP extends JavassistClassBytecodeProcessor {

    public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
        // These imports let the added method source name Reference and MDOFields without package
        // prefixes.
        cp.importPackage("com.ibm.ws.metadata");
        cp.importPackage("java.lang.ref");

        implementGetDeployedModule(cp, ctClass);

        // Classes without this field skip the step without error; the assignment is inserted after
        // the leaf constructors, so it replaces any value they set earlier.
        if (JavassistUtil.hasDeclaredField(ctClass, "ivScannedClasses")) {
            CBPs.process(cp, ctClass).insertAfterLeafCtors("ivScannedClasses = new java.util.HashSet();");
        }
    }

    /**
     * Adds getDeployedModule(), reading the module through a soft reference
     * when MDOFields.DEPLOYED_MODULE_SOFT_REF exists.
     */
    public void implementGetDeployedModule(ClassPool cp, CtClass ctClass) throws NotFoundException, CannotCompileException {
        // The check runs once, at instrumentation time, against MDOFields as the ClassPool sees
        // it; cp.get throws NotFoundException if that class cannot be found.
        if (JavassistUtil.hasDeclaredField(cp.get("com.ibm.ws.metadata.MDOFields"), "DEPLOYED_MODULE_SOFT_REF")) {
            // A missing entry yields null, and so does a soft reference whose referent the garbage
            // collector has already cleared.
            ctClass.addMethod(CtMethod.make(
                "public Object getDeployedModule() {"
                    + "  Reference ref = (Reference) getEntry(MDOFields.DEPLOYED_MODULE_SOFT_REF);"
                    + "  if (ref == null)"
                    + "    return null;"
                    + "  return ref.get();"
                    + "}",
                ctClass));
        } else {
            // Without the soft-reference field, the entry is read directly and returned unchanged,
            // null included.
            ctClass.addMethod(CtMethod.make(
                "public Object getDeployedModule() {"
                    + "  return getEntry(MDOFields.DEPLOYED_MODULE);"
                    + "}",
                ctClass));
        }
    }
}
