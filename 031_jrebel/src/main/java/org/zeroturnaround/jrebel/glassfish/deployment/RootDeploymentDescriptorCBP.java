/*
 * Adds to a root deployment descriptor class a record of the validators run over it and a way to
 * run them again. jrSaveValidator stores visitors whose class name ends in Validator in an
 * insertion-ordered set. jrRevalidate replays them in that order, resetting the caches of any
 * JrComponentValidator before passing it to visit. Both methods share the set and lock on it.
 */
package org.zeroturnaround.jrebel.glassfish.deployment;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.jrebel.core.glassfish.deployment.JrComponentValidator;
import org.zeroturnaround.jrebel.core.glassfish.deployment.JrRootDeploymentDescriptor;

public class RootDeploymentDescriptorCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // These imports let the generated source use short names such as Set, LinkedHashSet,
    // DescriptorVisitor, Logger and LoggerFactory.
    cp.importPackage("java.util");
    cp.importPackage("com.sun.enterprise.deployment.archivist");
    cp.importPackage("com.sun.enterprise.deployment.util");
    cp.importPackage("org.zeroturnaround.javarebel");    
    cp.importPackage("org.glassfish.deployment.common");    
    
    // Transient, so Java serialization skips it and it is null after deserialization, which is why
    // both generated methods recreate it when null.
    ctClass.addField(CtField.make("private transient Set __validators = new LinkedHashSet();", ctClass));

    ctClass.addInterface(cp.get(JrRootDeploymentDescriptor.class.getName()));

    // The set is copied to an array under the lock and visited outside it, so a validator saved
    // during revalidation neither waits for the loop nor changes the array being iterated.
    ctClass.addMethod(CtNewMethod.make(
      "public void jrRevalidate() {" +
      "Logger log = LoggerFactory.getLogger(\"GlassFish-RootDeploymentDescriptor\");" +
      "log.info(\"Revalidating descriptor for bundle: {}\", getName());" +
      "if (__validators == null)" +
      "  __validators = new LinkedHashSet();" +
      "Object[] validators;" +
      "synchronized(__validators) {" +
      "validators = __validators.toArray();" +
      "}" +
      "if (validators.length == 0) {" +
      "log.info(\"No validators saved!\");" +
      "} else {" +
      "for (int i = 0; i < validators.length; i++) {" +
      "DescriptorVisitor validator = (DescriptorVisitor) validators[i];" +
      "log.info(\"Running: {}\", validator);" +
      "if (validator instanceof " + JrComponentValidator.class.getName() + ") {" +
      "((" + JrComponentValidator.class.getName() + ") validator).jrResetCaches();" +
      "}" +
      "visit(validator);" +
      "}" +
      "}" +
      "}"
    , ctClass));
    
    // A visitor already in the set by equals is neither added nor logged again; visitors whose
    // class name lacks the Validator suffix are skipped with a log line.
    ctClass.addMethod(CtNewMethod.make(
      "public void jrSaveValidator(Object visitor) {" +
      "Logger log = LoggerFactory.getLogger(\"GlassFish-RootDeploymentDescriptor\");" +
      "if (!visitor.getClass().getName().endsWith(\"Validator\")) {" +
      "log.info(\"Not a validator, skip saving: \" + visitor + \", bundle: \" + getName());" +
      "return;" +
      "}" +
      "if (__validators == null)" +
      "  __validators = new LinkedHashSet();" +
      "synchronized(__validators) {" +
      "  if (!__validators.contains(visitor)) {" +
      "    __validators.add(visitor);" +
      "    log.info(\"Saved validator \" + __validators.size() + \": \" + visitor + \", bundle: \" + getName());" +
      "  }" +
      "}" +
      "}"
    , ctClass));

  }

}
