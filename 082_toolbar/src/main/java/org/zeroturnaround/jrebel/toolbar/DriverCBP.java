/*
 * Rewrites a class's connect(String, Properties) method so that whatever it returns passes through
 * ConnectionProxy.make along with the class name. The original body is kept as a copied method
 * named __connect, and the new body calls it. Classes lacking that method are skipped with a trace
 * log.
 */
package org.zeroturnaround.jrebel.toolbar;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.bytecode.DuplicateMemberException;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class DriverCBP extends JavassistClassBytecodeProcessor
{

    @Override
    public void process(ClassPool classPool, ClassLoader classLoader, CtClass clazz) throws CannotCompileException {
        try {
            CtMethod m = clazz.getDeclaredMethod("connect", classPool.get(new String[] { "java.lang.String", "java.util.Properties" }));
            // The copy must be added before setBody so the original bytecode survives under
            // __connect; $$ in the new body forwards both parameters to it.
            CtMethod copy = CtNewMethod.copy(m, "__connect", clazz, null);
            clazz.addMethod(copy);
            m.setBody("return org.zeroturnaround.jrebel.toolbar.proxy.ConnectionProxy.make(__connect($$), \"" + clazz.getName() + "\");");
        } catch (DuplicateMemberException e) {
            // addMethod throws here when __connect already exists, so a class processed twice
            // keeps its first rewrite and is not wrapped again.
            LoggerFactory.getLogger("Toolbar-SQL").trace("{} is already patched by DriverCBP", clazz.getName());
        } catch (NotFoundException e) {
            LoggerFactory.getLogger("Toolbar-SQL").trace("{} not processes: {}", clazz.getName(), e.getMessage());
        }
    }

}
