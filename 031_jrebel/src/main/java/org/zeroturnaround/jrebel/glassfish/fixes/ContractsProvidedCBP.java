/*
 * Adds a runtime-visible org.jvnet.hk2.annotations.ContractsProvided annotation to the processed
 * class. Its value lists three contracts: the class itself, the Grizzly Mapper and JrMapper. The
 * annotation, its array value and the attribute are all built on the class file's own constant
 * pool, then attached as a class attribute.
 */
package org.zeroturnaround.jrebel.glassfish.fixes;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.bytecode.AnnotationsAttribute;
import org.zeroturnaround.bundled.javassist.bytecode.ClassFile;
import org.zeroturnaround.bundled.javassist.bytecode.ConstPool;
import org.zeroturnaround.bundled.javassist.bytecode.annotation.Annotation;
import org.zeroturnaround.bundled.javassist.bytecode.annotation.ArrayMemberValue;
import org.zeroturnaround.bundled.javassist.bytecode.annotation.ClassMemberValue;
import org.zeroturnaround.bundled.javassist.bytecode.annotation.MemberValue;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class ContractsProvidedCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // Every annotation part must use this constant pool, because names and values are stored as
    // indexes into it.
    ClassFile cFile = ctClass.getClassFile();
    ConstPool cPool = cFile.getConstPool();

    ArrayMemberValue value = new ArrayMemberValue((cPool));
    // Contract types are given by name, so the two mapper classes need not be loadable when this
    // runs.
    value.setValue(new MemberValue[] {
        new ClassMemberValue(ctClass.getClassFile2().getName(), cPool),
        new ClassMemberValue("org.glassfish.grizzly.http.server.util.Mapper", cPool),
        new ClassMemberValue("org.zeroturnaround.javarebel.catalina.JrMapper", cPool)});

    Annotation annotation = new Annotation("org.jvnet.hk2.annotations.ContractsProvided", cPool);
    annotation.addMemberValue("value", value);

    AnnotationsAttribute attribute = new AnnotationsAttribute(cPool, AnnotationsAttribute.visibleTag);
    attribute.addAnnotation(annotation);

    // Javassist's addAttribute replaces any existing attribute with the same name, so this
    // annotations attribute takes the place of any visible annotations the class already had.
    cFile.addAttribute(attribute);
  }
}
