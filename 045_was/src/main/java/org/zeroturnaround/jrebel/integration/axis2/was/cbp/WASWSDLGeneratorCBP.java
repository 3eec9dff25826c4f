/*
 * Caches generated WSDL per module file. On entry, generateWsdl returns a cached WsdlComposite for
 * its first argument if one exists. On a miss the original body runs, with its first getWSDLFiles
 * call yielding null during a reload. The result is then stored with the classpath, and its root
 * definition is marked cached when it is a JrDefinitionImpl. The cache is the one
 * ModuleFileImplCBP adds to the module file.
 */
package org.zeroturnaround.jrebel.integration.axis2.was.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.jrebel.integration.axis2.was.Axis2WasReloader;
import org.zeroturnaround.jrebel.integration.axis2.was.contracts.JrDefinitionImpl;
import org.zeroturnaround.jrebel.integration.axis2.was.contracts.JrModuleFile;

public class WASWSDLGeneratorCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("java.io");
    cp.importPackage("java.util");
    cp.importPackage("java.lang");
    cp.importPackage("java.lang.reflect");
    cp.importPackage("javax.wsdl.Definition");
    cp.importPackage("org.apache.axis2.jaxws.description.builder.WsdlComposite");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");
    cp.importPackage("org.zeroturnaround.javarebel.support");
    cp.importPackage(JrModuleFile.class.getName());
    cp.importPackage(JrDefinitionImpl.class.getName());

    CtMethod generateWsdl = ctClass.getDeclaredMethod("generateWsdl");
    // A null classPath is computed from moduleFile first, so the cache entry is stored with a
    // classpath.
    generateWsdl.insertAfter(
      "if (this.classPath == null) {" +
      "  this.classPath = com.ibm.ws.websvcs.utils.Axis2Utils.getWsGenClassPath(this.moduleFile);" +
      "}" +
      "((JrModuleFile) moduleFile).getWsdlCache().onWsdlGenerated($1, this.classPath, $_);" +
      "Definition jrWsdlDef = $_.getRootWsdlDefinition();" +
      "if (jrWsdlDef instanceof JrDefinitionImpl) {" +
      "  ((JrDefinitionImpl)jrWsdlDef).jrSetCached(true);" +
      "}");
    // The lookup goes at the start of the method even though it is added after the exit hook. A
    // hit returns the cached composite before the original body runs.
    generateWsdl.insertBefore(
      "WsdlComposite cached = " +
      "(WsdlComposite)((JrModuleFile) moduleFile).getWsdlCache().getCached($1);" +
      "if (cached != null)" +
      "  return cached;"
    );

    generateWsdl.instrument(new ExprEditor() {
      // pos limits the edit to the first getWSDLFiles call. Later calls are left unchanged: with
      // two calls, only the first yields null during a reload.
      int pos = 0;

      public void edit(MethodCall m) throws CannotCompileException {
        if (pos == 0 && "getWSDLFiles".equals(m.getMethodName())) {
          m.replace("if (" + Axis2WasReloader.class.getName() + ".isReloading()) {" +
            "  $_ = null;" +
            "}" +
            "else {" +
            "  $_ = $proceed($$);" +
            "}"
          );
          pos++;
        }
      }
    });
  }
}
