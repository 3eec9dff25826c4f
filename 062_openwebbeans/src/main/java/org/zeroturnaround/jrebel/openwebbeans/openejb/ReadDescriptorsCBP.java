/*
 * Rewrites a loaded class's bytecode with Javassist so that its readBeans(InputStream) method
 * closes the stream argument when the method finishes.
 */
package org.zeroturnaround.jrebel.openwebbeans.openejb;

import java.io.InputStream;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

/**
 * Closes the input stream read by readBeans in OpenEJB
 */
public class ReadDescriptorsCBP extends JavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // If the class declares no readBeans(InputStream), the NotFoundException is swallowed and the
    // class is left unchanged.
    try {
      // Passing true inserts the code as a finally block, so the close also runs when readBeans
      // throws; the null check and the empty catch keep the close from changing the method's
      // outcome.
      ctClass.getDeclaredMethod("readBeans", cp.get(new String[] { InputStream.class.getName() }))
        .insertAfter("try { if ($1 != null) $1.close(); } catch( Exception e ) {}", true);
    } catch (NotFoundException e) {}
  }
}
