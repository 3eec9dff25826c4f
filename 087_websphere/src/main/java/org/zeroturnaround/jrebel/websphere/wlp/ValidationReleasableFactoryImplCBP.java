/*
 * Rewrites every declared constructor of the target class. Each value a constructor stores into
 * beanManagers passes through Collections.synchronizedMap first.
 */
package org.zeroturnaround.jrebel.websphere.wlp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.FieldAccess;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

/*
 * Synchronize a map: the beanManagers map assigned in the constructors is wrapped
 * with Collections.synchronizedMap.
 */
@SuppressWarnings("javadoc")
public class ValidationReleasableFactoryImplCBP extends CacheAwareJavassistClassBytecodeProcessor {

    @Override
    public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
        // Lets the injected source name Collections without its package; without this import the
        // replacement would not compile.
        cp.importPackage("java.util");
        for (CtConstructor c : ctClass.getDeclaredConstructors()) {
            c.instrument(new ExprEditor() {

                @Override
                public void edit(FieldAccess f) throws CannotCompileException {
                    if (f.isWriter() && "beanManagers".equals(f.getFieldName())) {
                        // $1 is the value being assigned, and $proceed performs the original field
                        // write with the wrapped map instead. Reads of the field are left
                        // unchanged.
                        f.replace("$proceed(Collections.synchronizedMap($1));");
                    }
                }

            });
        }
    }

}
