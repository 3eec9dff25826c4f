/*
 * Rewrites a module scanner class so every jar, directory or URI it is asked to scan is first
 * passed to ArchiveUtil.jrScanMapped. While GlassFishReloader reports a reload, jar and URI scans
 * are skipped with a log line, and getElements narrows its result through the current
 * ModuleScannerContext. The original bodies survive as renamed copies (__addScanJar,
 * jrAddScanDirectory, __addScanURI), which the new bodies delegate to. callsMethod decides whether
 * addScanURI needs its own patch or already reaches the patched addScanJar.
 */
package org.zeroturnaround.jrebel.glassfish.deployment;

import java.io.File;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.Modifier;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.jrebel.core.glassfish.GlassFishReloader;
import org.zeroturnaround.jrebel.core.glassfish.ModuleScannerContext;
import org.zeroturnaround.jrebel.core.glassfish.deployment.JrModuleScanner;
import org.zeroturnaround.jrebel.core.glassfish.util.ArchiveUtil;

public class ModuleScannerCBP extends CacheAwareJavassistClassBytecodeProcessor {
  
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");
    cp.importPackage("java.io");
    cp.importPackage("java.util");
    // These imports make Logger, LoggerFactory and File resolvable by simple name in the injected
    // source.
    cp.importPackage("java.lang.ref");
    
    processScanning(cp, ctClass);
    processScanResult(cp, ctClass);
  }
  
  
  private void processScanning(ClassPool cp, CtClass ctClass) throws Exception {
    // Patch addScanJar
    CtMethod addScanJar = ctClass.getDeclaredMethod("addScanJar");
    // The copy must be made before setBody replaces the original; otherwise __addScanJar would
    // hold the new body and call itself.
    ctClass.addMethod(CtNewMethod.copy(addScanJar, "__addScanJar", ctClass, null));
    
    // Implement JrModuleScanner
    ctClass.addInterface(cp.get(JrModuleScanner.class.getName()));
    
    // Public copy of the original addScanDirectory
    CtMethod addScanDirectory = ctClass.getDeclaredMethod("addScanDirectory");
    // The copy is made public so code outside the class can scan a directory without passing
    // through jrScanMapped again.
    CtMethod jrAddScanDirectory = CtNewMethod.copy(addScanDirectory, "jrAddScanDirectory", ctClass, null);
    jrAddScanDirectory.setModifiers(Modifier.PUBLIC);
    ctClass.addMethod(jrAddScanDirectory); 
    
    // $$ forwards all original arguments to the copy. During a reload the jar is still handed to
    // jrScanMapped, but the original scan is not run.
    addScanJar.setBody(
      "{" +
      "  " + ArchiveUtil.class.getName() + ".jrScanMapped(this, $1);" +
      "  if (" + GlassFishReloader.class.getName() + ".isReloading()) {" +
      "    Logger log = LoggerFactory.getLogger(\"GlassFish-ModuleScanner\");" +
      "    log.info(\"Skipped scanning jar: {}\", $1);" +
      "  } else {" +
      "    __addScanJar($$);" +
      "  }" +
      "}");
    
    // Unlike jars, directories are scanned even during a reload; only the mapping call is added in
    // front.
    addScanDirectory.setBody(
      "{" +
      "  " + ArchiveUtil.class.getName() + ".jrScanMapped(this, $1);" +
      "  jrAddScanDirectory($$);" +
      "}");

    // Skip entries rejected by ArchiveUtil.rejectPath()
    try {
      // The injected check returns before the original body whenever rejectPath accepts the two
      // File arguments as rejected.
      ctClass.getDeclaredMethod("addEntry", cp.get(new String[]{File.class.getName(), File.class.getName()}))
        .insertBefore("if (" + ArchiveUtil.class.getName() + ".rejectPath($$)){  return;}");
    }
    catch (NotFoundException e) {
      // No addEntry(File, File) in this version
    }
    
    CtMethod addScanURI;
    try {
      addScanURI = ctClass.getDeclaredMethod("addScanURI");
    } catch (NotFoundException e) {
      // The patches made above stay in place; only the URI handling is left out.
      return; // Do not support
    }
    
    // Already goes through the patched addScanJar
    if(callsMethod(addScanURI, "addScanJar")) {
      return;
    }
    
    ctClass.addMethod(CtNewMethod.copy(addScanURI, "__addScanURI", ctClass, null));
    
    // $1 becomes a File only to test whether it names an existing regular file, and only such
    // files are mapped. Any exception thrown while doing so is swallowed, so the reload check
    // below still runs.
    addScanURI.setBody(
      "{" +
      "  try {" +
      "    File f = new File($1);" +
      "    if (f.isFile())" +
      "      " + ArchiveUtil.class.getName() + ".jrScanMapped(this, f);" +
      "  }" +
      "  catch (Exception e) {}" +
      "  if (" + GlassFishReloader.class.getName() + ".isReloading()) {" +
      "    Logger log = LoggerFactory.getLogger(\"GlassFish-ModuleScanner\");" +
      "    log.info(\"Skipped scanning jar: {}\", $1);" +
      "  } else {" +
      "    __addScanURI($$);" +
      "  }" +
      "}");
  }
  
  /**
   * This unchecked marker is thrown only to end the instrument walk at the first matching call; it
   * carries no data.
   */
  static class MethodFoundException extends RuntimeException {
    private static final long serialVersionUID = 1L;
  }
  
  /**
   * The answer is true as soon as one call with that method name is found, whatever its class or
   * signature. The editor never calls replace, so no call is rewritten.
   */
  private static boolean callsMethod(CtMethod m, final String methodName) throws CannotCompileException {
    try {
      m.instrument(new ExprEditor() {
        public void edit(MethodCall m) throws CannotCompileException {
          if(methodName.equals(m.getMethodName())) {
            throw new MethodFoundException();
          }
        }
      });
    } catch (MethodFoundException e) {
      return true;
    }
    return false;
  }

  private void processScanResult(ClassPool cp, CtClass ctClass) throws Exception {
    // $_ is the set getElements returned, and the injected return replaces it. With no current
    // context the set is returned unchanged; otherwise it is recorded via addClasses, and during a
    // reload only getChangedClasses of it is returned.
    ctClass.getDeclaredMethod("getElements").insertAfter(
      "{" +
      "  Set classes = $_;" +
      "  " + ModuleScannerContext.class.getName() + " msc = " + ModuleScannerContext.class.getName() + ".current();" +
      "  if (msc != null) {" +
      "    msc.addClasses(classes);" +
      "    if (" + GlassFishReloader.class.getName() + ".isReloading()) {" +
      "      classes = msc.getChangedClasses(classes);" +
      "    }" +
      "  }" +
      "  return classes;" +
      "}");
  }

}
