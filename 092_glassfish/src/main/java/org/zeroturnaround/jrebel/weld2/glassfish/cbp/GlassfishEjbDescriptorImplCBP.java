/*
 * Rewrites a GlassFish EJB descriptor class with Javassist so it implements
 * JrGlassFishEjbDescriptorImpl and gets value-based identity. Package imports let the generated
 * source use unqualified GlassFish and Weld type names. Accessors for the EJB class and class name
 * are then added. Equality and hashing are based on the EJB name and class name.
 */
package org.zeroturnaround.jrebel.weld2.glassfish.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.jrebel.weld2.glassfish.JrGlassFishEjbDescriptorImpl;

public class GlassfishEjbDescriptorImplCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // GlassFish uses `weld` package
    cp.importPackage("org.glassfish.weld.ejb");
    // but also `jboss.weld` package for some things
    cp.importPackage("org.jboss.weld.ejb");
    // Without these imports the unqualified InternalEjbDescriptor and EjbDescriptorImpl in the
    // equals source below would not resolve.
    cp.importPackage("org.jboss.weld.module.ejb");

    ctClass.addInterface(cp.get(JrGlassFishEjbDescriptorImpl.class.getName()));

    // Hashes the EJB name only, so descriptors that equals treats as equal always share a hash
    // code.
    ctClass.addMethod(
        CtNewMethod.make(
          "public int hashCode() {" +
            "  return getEjbName().hashCode();" +
            "}",
          ctClass
        )
    );

    // Reads the ejbDesc field directly rather than going through an accessor.
    ctClass.addMethod(
        CtNewMethod.make(
          "public String jrGetEjbClassName() {" +
            "  return this.ejbDesc.getEjbClassName();" +
            "}",
          ctClass
        )
    );

    ctClass.addMethod(
        CtNewMethod.make(
          "public Class jrGetEjbClass() {" +
            "  return getBeanClass();" +
            "}",
          ctClass
        )
    );

    // A wrapping InternalEjbDescriptor is first unwrapped through delegate(), so a wrapper and the
    // descriptor it holds compare equal. Null or any other type gives false. Two descriptors with
    // the same name but different class names are not equal.
    ctClass.addMethod(
        CtNewMethod.make(
          "public boolean equals(Object o) {" +
            "  if (o instanceof InternalEjbDescriptor)" +
            "    o = ((InternalEjbDescriptor) o).delegate();" +
            "  if (!(o instanceof EjbDescriptorImpl))" +
            "    return false;" +
            "  EjbDescriptorImpl otherDescriptor = (EjbDescriptorImpl) o;" +
            "  return getEjbName().equals(otherDescriptor.getEjbName())" +
            " && jrGetEjbClassName().equals(otherDescriptor.jrGetEjbClassName());" +
            "}",
          ctClass
        )
    );
  }

}
