package org.zeroturnaround.jrebel.websphere.servlet.was.ecs;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class AnnotationInfoCacheBucketCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("java.util");
    // Index of storage keys per class name, so unscan can drop one class's entries without walking
    // all storage.
    ctClass.addField(CtField.make("private final Map membersByClass = new HashMap();", ctClass));

    ctClass.addMethod(CtMethod.make(
        "private void recordMember(String className, String member) {" +
        "  Set members = (Set) membersByClass.get(className);" +
        "  if (members == null) {" +
        "    members = new HashSet();" +
        "    membersByClass.put(className, members);" +
        "  }" +
        "  members.add(member);" +
        "}", ctClass));

    CtMethod put = ctClass.getDeclaredMethod("put", cp.get(new String[] { "java.lang.String", "com.ibm.ws.ecs.internal.info.impl.InfoImpl" }));
    // Runs before every put so each key is recorded under its declaring class; a repeated put
    // keeps a single record of the key.
    put.insertBefore(
        "if ($2.isClass()  ) recordMember($2.asClass().getName(), $1);" +
        "if ($2.isField()  ) recordMember($2.asField().getDeclaringClass().getName(), $1);" +
        "if ($2.isMethod() ) recordMember($2.asMethod().getDeclaringClass().getName(), $1);");

    // An unknown class name is a no-op; the index entry itself is dropped along with the keys.
    ctClass.addMethod(CtMethod.make(
        "public void unscan(String className) {" +
        "  Set members = (Set) membersByClass.remove(className);" +
        "  if (members != null) {" +
        "    classStorage.keySet().removeAll(members);" +
        "    fieldStorage.keySet().removeAll(members);" +
        "    methodStorage.keySet().removeAll(members);" +
        "  }" +
        "}", ctClass));
  }

}
