/*
 * Rewrites DefaultFieldSetBuilder to implement JrFieldSetBuilder by adding a jrClearCache method
 * whose body only logs. The method carries a runtime-visible Spring CacheEvict annotation on the
 * "fieldSetCache" cache with allEntries and beforeInvocation set, so the actual eviction comes
 * from Spring's cache handling when the method is called through the bean.
 */
package org.zeroturnaround.jrebel.hybris.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.bytecode.AnnotationsAttribute;
import org.zeroturnaround.bundled.javassist.bytecode.ConstPool;
import org.zeroturnaround.bundled.javassist.bytecode.MethodInfo;
import org.zeroturnaround.bundled.javassist.bytecode.annotation.Annotation;
import org.zeroturnaround.bundled.javassist.bytecode.annotation.ArrayMemberValue;
import org.zeroturnaround.bundled.javassist.bytecode.annotation.BooleanMemberValue;
import org.zeroturnaround.bundled.javassist.bytecode.annotation.MemberValue;
import org.zeroturnaround.bundled.javassist.bytecode.annotation.StringMemberValue;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.jrebel.hybris.JrFieldSetBuilder;

/**
 * Access to DefaultFieldSetBuilder's cache.
 */
public class DefaultFieldSetBuilderCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");

    ctClass.addInterface(cp.get(JrFieldSetBuilder.class.getName()));

    ctClass.addField(CtField.make("private static final Logger jrLogger = LoggerFactory.getLogger(\"Hybris\");", ctClass));

    CtMethod m = CtNewMethod.make(
        "public void jrClearCache() {" +
          "  jrLogger.info(\"fieldSetCache evicted for {}\", MiscUtil.identityToString(this));" +
          "}",
        ctClass
    );

    // The annotation is built on the method's own constant pool, so its type and member names
    // resolve inside the class file it is written to.
    MethodInfo mi = m.getMethodInfo();
    ConstPool cpool = mi.getConstPool();
    // visibleTag keeps the annotation at runtime, where Spring reads it by reflection; an
    // invisible one would be ignored.
    AnnotationsAttribute attr = new AnnotationsAttribute(cpool, AnnotationsAttribute.visibleTag);
    Annotation evict = new Annotation("org.springframework.cache.annotation.CacheEvict", cpool);
    // Evicting before invocation clears the cache even if the method body throws.
    evict.addMemberValue("beforeInvocation", new BooleanMemberValue(true, cpool));
    evict.addMemberValue("allEntries", new BooleanMemberValue(true, cpool));
    // The value member holds an array of cache names, here with the single entry fieldSetCache.
    ArrayMemberValue array = new ArrayMemberValue(cpool);
    array.setValue(new MemberValue[]{new StringMemberValue("fieldSetCache", cpool)});
    evict.addMemberValue("value", array);
    attr.addAnnotation(evict);
    mi.addAttribute(attr);

    // The method is added only after the attribute is attached, so the class receives the
    // annotated version.
    ctClass.addMethod(m);
  }
}
