/*
 * Rewrites the target class's bytecode: process adds the CacheCleaner interface and a jrClearCache
 * method whose only work is to empty the chainCacheMap field.
 */
package org.zeroturnaround.jrebel.websphere.servlet;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.CacheCleaner;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

/*
 * Makes WebAppFilterManager a CacheCleaner that clears its filter chain cache.
 */
@SuppressWarnings("javadoc")
public class WebAppFilterManagerChainCacheCBP extends CacheAwareJavassistClassBytecodeProcessor {

    @Override
    public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
        ctClass.addInterface(cp.get(CacheCleaner.class.getName()));
        // The source is compiled against ctClass, so chainCacheMap must be a field visible there
        // with a clear() method; otherwise make throws and process fails.
        ctClass.addMethod(CtMethod.make(
                "public void jrClearCache() {" +
                        "  chainCacheMap.clear();" +
                        "}",
                ctClass
        ));
    }

}
