/*
 * Edits one method of the target class in place and adds no members.
 */
package org.zeroturnaround.jrebel.websphere.servlet.wlp.annocache;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

/*
 * Lets DirtyWatcher supply the stamp in computeStamp; the original code runs when it returns null.
 */
@SuppressWarnings("javadoc")
public class UtilImpl_FileStampCBP extends CacheAwareJavassistClassBytecodeProcessor {

    @Override
    public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
        // $1 hands computeStamp's first argument to DirtyWatcher.computeStamp, and a non-null
        // result is returned at once, skipping the original body. getDeclaredMethod throws if the
        // class has no computeStamp.
        ctClass.getDeclaredMethod("computeStamp").insertBefore(
                "String rebelStamp = " + DirtyWatcher.class.getName() + ".computeStamp($1);" +
                        "if (rebelStamp != null) {" +
                        "  return rebelStamp;" +
                        "}"
        );
    }

}
