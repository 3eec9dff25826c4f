/*
 * Adds to OWB's annotated element factory a way to drop cached metadata for one class and rebuild
 * it. The public reset(Class) removes the class's annotated type entry and purges the constructor,
 * method and field caches through the private map helper, then calls newAnnotatedType to
 * repopulate them.
 */
package org.zeroturnaround.jrebel.openwebbeans.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class AnnotatedElementFactoryCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {

    cp.importPackage("java.util");
    cp.importPackage("java.lang.reflect");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");

    // Static logger, used only to create the stopwatch that times each reset.
    ctClass.addField(CtField.make("private final static Logger jrLogger = LoggerFactory.getLogger(\"OpenWebBeans\");", ctClass));
    ctClass.addInterface(cp.get(JrAnnotatedElementFactory.class.getName()));

    // The keys are copied into a new HashSet before the loop, so removing entries from the map
    // does not disturb the iteration. Only members whose declaring class equals klass are removed,
    // so entries for inherited members declared in a superclass stay cached.
    ctClass.addMethod(CtNewMethod.make(""
        + "private void reset(Map map, Class klass) {\n"
        + "  if(klass == null) return; \n"
        + "  Set keys = new HashSet(map.keySet());\n"
        + "  for (Iterator it = keys.iterator();it.hasNext();){\n"
        + "    Member member = (Member)it.next();\n"
        + "    if (member.getDeclaringClass().equals(klass)) {\n"
        + "      map.remove(member);\n"
        + "    }\n"
        + "  }\n"
        + "}", ctClass));

    // A null class returns early, but the finally block still stops the stopwatch. The order
    // matters: the caches are purged before newAnnotatedType runs, so the rebuilt type cannot be
    // served from stale entries.
    ctClass.addMethod(CtNewMethod.make(""
        + "public void reset(Class klass) {\n"
        + "  StopWatch sw = jrLogger.createStopWatch(\"AnnotatedEelementFactory#reset\");\n"
        + "  try {\n"
        + "    if(klass == null) return; \n"
        + "    annotatedTypeCache.remove(klass);\n"
        + "    reset(annotatedConstructorCache, klass);\n"
        + "    reset(annotatedMethodCache, klass);\n"
        + "    reset(annotatedFieldCache, klass);\n"
        + "    newAnnotatedType(klass);\n"
        + "  }\n"
        + "  finally {\n"
        + "    sw.stop();\n"
        + "  }\n"
        + "}", ctClass));

  }

}
