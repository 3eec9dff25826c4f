/*
 * Patches the iterate method of the archive input-stream data class. During an EJB reload it feeds
 * only the resolved entries and the mapped replacement files to the scan actor, then returns
 * without running the original body. The first variant uses the fields resolved and mapData and
 * each entry's own file and inputStream. If that snippet does not compile against the loaded
 * class, a second variant uses resolved and a map of sets and passes raw input streams to the
 * actor. In both variants a failure on one entry is logged and skipped, so the remaining entries
 * are still scanned.
 */
package org.zeroturnaround.jrebel.websphere.servlet.was;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.jrebel.websphere.scanning.was.MappedFileIterator;

public class ArchiveInputStreamDataCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("java.io");
    cp.importPackage("java.util");
    cp.importPackage("com.ibm.wsspi.amm.scan.context");
    cp.importPackage("org.eclipse.jst.j2ee.commonarchivecore.internal");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");
    cp.importPackage("org.zeroturnaround.jrebel.websphere.ejb");
    cp.importPackage("org.zeroturnaround.jrebel.websphere.servlet");
    cp.importPackage("org.zeroturnaround.jrebel.websphere.servlet.was");

    // A single static logger is shared by whichever variant ends up compiled in.
    ctClass.addField(CtField.make("private static Logger jrLogger = LoggerFactory.getLogger(\"WebSphere\");", ctClass));
    try {
      // Mapped entries are scanned only if their file is a RebelFile. When a changed-class set
      // exists, an entry must also be named in it; a null set rescans every mapped file. Each
      // stream is reopened before scanning, and the stopwatch stops in finally, including on the
      // early return.
      ctClass.getDeclaredMethod("iterate").insertBefore(
        "if (EJBReloader.isReloading()) {" +
        "  StopWatch sw = jrLogger.createStopWatch(\"ArchiveInputStreamData#iterate\");" +
        "  try {"+
        "    for (Iterator it = resolved.iterator(); it.hasNext(); ) {" +
        "      ArchiveInputStreamData is = (ArchiveInputStreamData) it.next();" +
        "      try {" +
        "        actor.applyTo(is);" +
        "      } catch (Exception e) {" +
        "        jrLogger.warn(\"Failed to scan resolved: \" + is.getClassName(), e);" +
        "      }" +
        "    }" +
        "    Set changedClasses = ResourceInjectionServiceHelper.getChangedClassesNames();" +
        "    for (Iterator it = mapData.values().iterator(); it.hasNext(); ) {" +
        "      ArchiveInputStreamData is = (ArchiveInputStreamData) it.next();" +
        "      try {" +
        "        if (!(is.file instanceof " + MappedFileIterator.RebelFile.class.getName() + ")) continue;" +
        "        if (changedClasses != null && !changedClasses.contains(is.getClassName())) continue;" +
        "        jrLogger.trace(\"scan mapped {} {}\", is.getClassName(), is.file);" +
        "        is.inputStream = is.file.getInputStream();" +
        "        actor.applyTo(is);" +
        "      } catch (Exception e) {" +
        "        jrLogger.warn(\"Failed to scan mapped: \" + is.getClassName(), e);" +
        "      }" +
        "    }" +
        "    return;" +
        "  } finally {" +
        "    sw.stop();" +
        "  }" +
        "}");
    } catch (CannotCompileException e) {
      // This variant has no changed-class filter and no stopwatch. Every RebelFile in every set of
      // the map is scanned.
      ctClass.getDeclaredMethod("iterate").insertBefore(
        "if (EJBReloader.isReloading()) {" +
        "  for (Iterator it = resolved.iterator(); it.hasNext(); ) {" +
        "    ArchiveInputStreamData is = (ArchiveInputStreamData) it.next();" +
        "    try {" +
        "      actor.applyTo(is.getInputStream());" +
        "    } catch (Exception e) {" +
        "      jrLogger.warn(\"Failed to scan resolved: \" + is.getClassName(), e);" +
        "    }" +
        "  }" +
        "  for (Iterator it = map.values().iterator(); it.hasNext(); ) {" +
        "    Set data = (Set) it.next();" +
        "    for (Iterator it2 = data.iterator(); it2.hasNext(); ) {" +
        "      org.eclipse.jst.j2ee.commonarchivecore.internal.File file = (org.eclipse.jst.j2ee.commonarchivecore.internal.File) it2.next();" +
        "      try {" +
        "        if (!(file instanceof " + MappedFileIterator.RebelFile.class.getName() + ")) continue;" +
        "        jrLogger.trace(\"scan mapped {}\", file);" +
        "        actor.applyTo(file.getInputStream());" +
        "      } catch (Exception e) {" +
        "        jrLogger.warn(\"Failed to scan mapped: \" + file, e);" +
        "      }" +
        "    }" +
        "  }" +
        "  return;" +
        "}");
    }
  }
}
