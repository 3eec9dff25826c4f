/*
 * Uses Javassist to rewrite a scanner context class so that annotation scanning works with class
 * reloading. process imports the packages that the injected source strings name, then applies
 * three edits. First, registered annotation scanners have their target data cleared after each
 * scanJAR or scanClassesDir run. Second, the file lists those two methods walk are replaced
 * through getFiles with dirty files from MappedFileIterator. Third, during EJB reloading, files
 * whose recorded modification time has not advanced are skipped. The injected code shares the
 * annotationScanners list and scanTimes map added as fields.
 */
package org.zeroturnaround.jrebel.websphere.servlet.was.ecs;

import java.util.Set;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.jrebel.websphere.scanning.was.MappedFileIterator;

public class ScannerContextImplCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader classLoader, CtClass clazz) throws Exception {
    // The injected source strings use short type names, so every package they rely on must be
    // imported into the pool before CtMethod.make or replace compiles them.
    cp.importPackage("java.lang.ref");
    cp.importPackage("java.util");
    cp.importPackage("com.ibm.wsspi.ecs.module");
    cp.importPackage("com.ibm.ws.ecs.internal.info.impl");
    cp.importPackage("com.ibm.ws.ecs.internal.scan.impl");
    cp.importPackage("com.ibm.ws.ecs.internal.wtp.module.impl");
    cp.importPackage("com.ibm.etools.commonarchive");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");
    cp.importPackage("org.zeroturnaround.jrebel.websphere.ejb");
    cp.importPackage("org.zeroturnaround.jrebel.websphere.servlet");
    cp.importPackage("org.zeroturnaround.jrebel.websphere.servlet.was");
    // Class names are passed here rather than package names, so the injected code can name
    // MappedFileIterator and its nested RebelFile type.
    cp.importPackage(MappedFileIterator.class.getName());
    cp.importPackage(MappedFileIterator.RebelFile.class.getName());

    // All three steps edit the same scanJAR and scanClassesDir methods, which the two helpers at
    // the bottom look up again on each call.
    supportClearingAnnotationScanners(cp, clazz);

    useFilesFromRebelWorkspace(cp, clazz);

    skipRescanningUnchangedFiles(cp, clazz);
  }

  /**
   * Keeps weak references to the annotation scanners that register with this context and, after
   * each scan, clears their annotationTargets collection. In the same pass it drops any reference
   * whose referent is gone or is not an AnnotationScannerImpl. The field is made public first
   * because the injected onScanFinished reads it directly from this class.
   */
  private void supportClearingAnnotationScanners(ClassPool cp, CtClass clazz)
      throws CannotCompileException, NotFoundException {
    // make AnnotationScannerImpl.annotationTargets public
    AnnotationScannerImplCBP.makeAnnotationTargetsPublic(
        cp.get("com.ibm.ws.ecs.internal.scan.impl.AnnotationScannerImpl"));

    // store a list of AnnotationScannerImpls that use the current ScannerContext
    clazz.addField(CtField.make(
        "private final List annotationScanners = new ArrayList();", clazz));
    // and a method for triggering annotation reloading
    clazz.addMethod(CtMethod.make(""
        + "private void onScanFinished() {"
        + "  synchronized (annotationScanners) {"
        + "    for (Iterator it = annotationScanners.iterator(); it.hasNext(); ) {"
        + "      Object scanner = ((WeakReference)it.next()).get();"
        + "      if (scanner instanceof AnnotationScannerImpl) {"
        + "        ((AnnotationScannerImpl)scanner).annotationTargets.clear();"
        + "      } else {"
        + "        it.remove();"
        + "      }"
        + "    }"
        + "  }"
        + "}", clazz));

    // store our scanners in annotationScanners
    clazz.addInterface(cp.get(RebelScannerContext.class.getName()));
    // This method implements RebelScannerContext, added just above. A scanner registered twice is
    // stored twice and cleared twice, and the weak references keep the list from holding scanners
    // reachable.
    clazz.addMethod(CtMethod.make(""
        + "public void registerAnnotationScanner(Object scanner) {"
        + "  synchronized (annotationScanners) {"
        + "    annotationScanners.add(new WeakReference(scanner));"
        + "  }"
        + "}", clazz));

    // trigger annotation reloading on completed scanning
    scanJar(cp, clazz).insertAfter("onScanFinished();", true);
    // The true argument runs the hook as a finally block, so targets are also cleared when the
    // scan exits by an exception.
    scanClassesDir(cp, clazz).insertAfter("onScanFinished();", true);
  }

  /**
   * Injects a static getFiles that picks the list scanClassesDir and scanJAR iterate. A module
   * that is not a WTPFile, or whose wrapped object is not an Archive, keeps its original list.
   * Otherwise it fetches the dirty files under the archive's binaries path and dir, filtered by
   * the changed classes. During EJB reloading only that result is used, or an empty list if it is
   * null. Outside reloading the dirty files are followed by the original list, and a null result
   * falls back to the original.
   */
  private void useFilesFromRebelWorkspace(ClassPool cp, CtClass clazz)
      throws CannotCompileException, NotFoundException {
    // method to get a list of modified files
    clazz.addMethod(CtMethod.make(""
        + "private static java.util.List getFiles(Object module, List orig, String dir) {"
        + "  if (!(module instanceof WTPFile)) {"
        + "    return orig;"
        + "  }"
        + "  Object o = ((WTPFile)module).getWtpFile();"
        + "  if (!(o instanceof org.eclipse.jst.j2ee.commonarchivecore.internal.Archive)) {"
        + "    return orig;"
        + "  }"
        + "  org.eclipse.jst.j2ee.commonarchivecore.internal.Archive archive = "
        + "    (org.eclipse.jst.j2ee.commonarchivecore.internal.Archive)o;"
        + "  List result = MappedFileIterator.getFilteredDirtyFiles("
        + "    archive.getBinariesPath(), dir, File.class, ServletReloader.getChangedClasses());"
        + "  if (EJBReloader.isReloading() && result == null) {"
        + "    return Collections.EMPTY_LIST;"
        + "  }"
        + "  if (result == null) return orig;"
        + "  if (!EJBReloader.isReloading()) {"
        + "    result.addAll(orig);"
        + "  }"
        + "  return result;"
        + "}", clazz));

    // and use it instead of getAllFiles
    ExprEditor redirectGetAllFiles = new ExprEditor() {
      // The call is replaced by getFiles(target, original result, dir). The dir argument is the
      // call's own argument for the one-argument getAllFiles and null for any other arity.
      // Example: getAllFiles(d) becomes getFiles($0, $proceed(d), d).
      public void edit(MethodCall m) throws CannotCompileException {
        if (!"getAllFiles".equals(m.getMethodName()))
          return;
        try {
          // This runs for every call site, but only getAllFiles calls have their method resolved,
          // so other calls are left untouched.
          int argc = m.getMethod().getParameterTypes().length;
          if ("getAllFiles".equals(m.getMethodName()))
            m.replace("$_ = getFiles"
                + "($0, "
                + "$proceed($$), "
                + (argc == 1 ? "$1" : "null")
                + ");"
                );
        } catch (NotFoundException e) {
          // getMethod resolves the callee through the class pool. Its NotFoundException is wrapped
          // so edit keeps the CannotCompileException signature.
          throw new CannotCompileException(e);
        }
      }
    };
    // Both methods share one editor instance; edit keeps no state between call sites.
    scanClassesDir(cp, clazz).instrument(redirectGetAllFiles);
    scanJar(cp, clazz).instrument(redirectGetAllFiles);
  }

  /**
   * Adds an empty unscan to ClassInfoManagerImpl because the injected call sites below invoke it.
   * Because it does nothing, existing class info is left in place and the file is simply scanned
   * again.
   */
  private void skipRescanningUnchangedFiles(ClassPool cp, CtClass clazz)
      throws NotFoundException, CannotCompileException {
    // and an unscan method to enable rescanning (don't clean anything up, though)
    CtClass infoManager = cp.get("com.ibm.ws.ecs.internal.info.impl.ClassInfoManagerImpl");
    infoManager.addMethod(CtMethod.make(""
        + "public void unscan(String className) { }", infoManager));

    // Maps a file URI to the Long modification time last recorded for it by needsScanning.
    clazz.addField(CtField.make("private final Map scanTimes = "
        + "Collections.synchronizedMap(new HashMap());", clazz));
    // A single shared empty stream used as a marker. getInputStream yields it for skipped files,
    // and scanInputStream is suppressed when it receives this exact instance, compared by
    // identity.
    clazz.addField(CtField.make("private static final java.io.InputStream SKIP_STREAM = "
        + "new java.io.ByteArrayInputStream(new byte[0]);", clazz));
    // A RebelFile supplies its own mtime; any other file counts as 0. Outside EJB reloading every
    // file is scanned and its time recorded. During reloading, a file that is not a RebelFile is
    // skipped. A RebelFile is scanned only if it has no recorded time or the recorded time is
    // older. Example: recorded 100 and current 100 means skipped; current 150 means scanned, and
    // 150 is stored.
    clazz.addMethod(CtMethod.make("private boolean needsScanning(File file) {"
        + "  String uri = file.getURI();"
        + "  long mtime = 0;"
        + "  if (file instanceof MappedFileIterator$RebelFile) {"
        + "    mtime = ((MappedFileIterator$RebelFile)file).getLastModified();"
        + "  } else if (EJBReloader.isReloading()) {"
        + "    return false;"
        + "  }"
        + "  if (!EJBReloader.isReloading()) {"
        + "    scanTimes.put(uri, new Long(mtime));"
        + "    return true;"
        + "  }"
        + "  Long lastScan = (Long)scanTimes.get(uri);"
        + "  if (lastScan == null || lastScan.longValue() < mtime) {"
        + "    scanTimes.put(uri, new Long(mtime));"
        + "    return true;"
        + "  }"
        + "  return false;"
        + "}", clazz));
    // In scanClassesDir the class name is taken from the URI with the dir prefix and one separator
    // removed, then unscanned before the stream opens. Example: dir "d" and URI "d/a/B.class" give
    // "a/B.class" before getClassNameForResource.
    scanClassesDir(cp, clazz).instrument(new ExprEditor() {
      public void edit(MethodCall m) throws CannotCompileException {
        if ("scanInputStream".equals(m.getMethodName())) {
          m.replace("if ($1 != SKIP_STREAM) "
              + " $proceed($$);");
        } else if ("getInputStream".equals(m.getMethodName()))
          m.replace("if (needsScanning(file)) {"
              + "  String resourceName = file.getURI();"
              + "  if (dir != null) {"
              + "    resourceName = resourceName.substring(dir.length() + 1);"
              + "  }"
              + "  resourceName = getClassNameForResource(resourceName);"
              + "  classScanner.getClassInfoManager().unscan(resourceName);"
              + "  $_ = $proceed($$);"
              + "} else {"
              + "  $_ = SKIP_STREAM;"
              + "}");
      }
    });
    // scanJAR does the same, but takes the class name from the full entry URI, with no prefix
    // removed.
    scanJar(cp, clazz).instrument(new ExprEditor() {
      public void edit(MethodCall m) throws CannotCompileException {
        if ("scanInputStream".equals(m.getMethodName())) {
          m.replace("if ($1 != SKIP_STREAM) "
              + " $proceed($$);");
        } else if ("getInputStream".equals(m.getMethodName()))
          m.replace("if (needsScanning(file)) {"
              + "  String resourceName = getClassNameForResource(file.getURI());"
              + "  classScanner.getClassInfoManager().unscan(resourceName);"
              + "  $_ = $proceed($$);"
              + "} else {"
              + "  $_ = SKIP_STREAM;"
              + "}");
      }
    });
  }

  /**
   * Looks the method up by exact parameter types (String, Set); NotFoundException propagates if
   * that signature is absent.
   */
  private CtMethod scanClassesDir(ClassPool cp, CtClass clazz) throws NotFoundException {
    return clazz.getDeclaredMethod("scanClassesDir", cp.get(new String[] {
        String.class.getName(),
        Set.class.getName() }));
  }

  /**
   * Looks up scanJAR(Archive, Set) the same way, by exact parameter types.
   */
  private CtMethod scanJar(ClassPool cp, CtClass clazz) throws NotFoundException {
    return clazz.getDeclaredMethod("scanJAR", cp.get(new String[] {
        "com.ibm.wsspi.ecs.module.Archive",
        Set.class.getName() }));
  }

}
