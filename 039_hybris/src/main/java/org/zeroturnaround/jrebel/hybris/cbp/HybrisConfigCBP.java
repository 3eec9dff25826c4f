/*
 * Strips final from HybrisConfig's config field so that ReflectionUtil.copyDeclaredFields, used by
 * the CoreUtilities and MasterTenant rebuilds, can write a freshly built config's value into an
 * existing instance.
 */
package org.zeroturnaround.jrebel.hybris.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;

public class HybrisConfigCBP extends CacheAwareJavassistClassBytecodeProcessor {

    public void process(ClassPool cp, ClassLoader classLoader, CtClass ctClass) throws Exception {
        // remove final keyword from config
        JavassistUtil.removeFinalModifer(ctClass, "config");
    }

}
