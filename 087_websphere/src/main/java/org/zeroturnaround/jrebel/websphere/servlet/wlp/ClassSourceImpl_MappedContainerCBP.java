/*
 * Wraps a class source's process method with a modification-time check. The original body is kept
 * as _process. The new body records, per targets object, the last mtime seen for each class name,
 * and returns true without processing when that time has not advanced. A class seen again with a
 * newer time is first unscanned from the targets, then processed.
 */
package org.zeroturnaround.jrebel.websphere.servlet.wlp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class ClassSourceImpl_MappedContainerCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader classLoader, CtClass clazz) throws Exception {
    cp.importPackage("java.net");
    cp.importPackage("java.util");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");
    cp.importPackage("org.zeroturnaround.jrebel.websphere.servlet.wlp");
    cp.importPackage("org.zeroturnaround.jrebel.websphere.util");

    clazz.addField(CtField.make("private static Logger jrLogger = LoggerFactory.getLogger(\"WebSphere\");", clazz));
    // A WeakHashMap keyed by targets objects, so an entry does not keep its targets object
    // reachable; getUpdateMap locks on the map itself.
    clazz.addField(CtField.make("private static final Map updateMaps = new WeakHashMap();", clazz));
    clazz.addMethod(CtMethod.make(""
        + "private static Map getUpdateMap(Object target) {"
        + "  synchronized (updateMaps) {"
        + "    Map map = (Map)updateMaps.get(target);"
        + "    if (map == null) {"
        + "      map = Collections.synchronizedMap(new HashMap());"
        + "      updateMaps.put(target, map);"
        + "    }"
        + "    return map;"
        + "  }"
        + "}", clazz));

    CtMethod process = clazz.getDeclaredMethod("process");
    // The copy is taken before setBody because it keeps the original body that the new process
    // delegates to.
    clazz.addMethod(CtNewMethod.copy(process, "_process", clazz, null));
    // $1 holds the targets field, $2 is the class name and $4 supplies getLastModified. Example: a
    // first sight at 100 records 100 and processes; a repeat at 100 returns true; a later sight at
    // 120 unscans, records 120 and processes.
    process.setBody("{"
        + "  StopWatch sw = jrLogger.createStopWatch(\"ClassSource#checkUpdateMap\");"
        + "  try {"
        + "    Object targets = ReflectionUtil.getFieldValue($1, \"targets\");"
        + "    Map scannedVersions = getUpdateMap(targets);"
        + "    long currentMtime = $4.getLastModified();"
        + "    Long lastMtime = (Long)scannedVersions.get($2);"
        + "    if (lastMtime != null && currentMtime <= lastMtime.longValue()) {"
        + "      return true;"
        + "    }"
        + "    if (lastMtime != null) {"
        + "      ((RebelAnnotationTargets)targets).unscan($2);"
        + "    }"
        + "    scannedVersions.put($2, new Long(currentMtime));"
        + "  }"
        + "  finally {"
        + "    sw.stop();"
        + "  }"
        + "  return _process($$);"
        + "}");
  }

}
