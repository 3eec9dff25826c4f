/*
 * When Feature_AddEjb is on, rewrites DeployedModuleImpl.start so that each call named close runs
 * only if no runtime classpath entry of the module has JRebel classpath sources. When an entry
 * does have them, the call is skipped and logged, and the module stays open. A static logger is
 * added for these messages.
 */
package org.zeroturnaround.jrebel.websphere855.ejb;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;
import org.zeroturnaround.jrebel.websphere855.Websphere855Plugin;

public class DeployedModuleImplCBP extends JavassistClassBytecodeProcessor {

  public void process(ClassPool ctPool, ClassLoader cl, final CtClass cc) throws Exception {
    ctPool.importPackage("org.zeroturnaround.javarebel");
    ctPool.importPackage("org.zeroturnaround.javarebel.integration.util");
    // Lets the injected code refer to ArchiveImpl by its short name.
    ctPool.importPackage("org.eclipse.jst.j2ee.commonarchivecore.internal.impl");

    // With the feature off, the class is returned unchanged apart from the pool imports above.
    if (!Websphere855Plugin.Feature_AddEjb) return;

    cc.addField(CtField.make(
        "private static final Logger jrLogger = LoggerFactory.getLogger(\"" + Websphere855Plugin.PRODUCT_PREFIX + "\");", cc));

    cc.getDeclaredMethod("start").instrument(new ExprEditor() {
      @Override
      public void edit(final MethodCall m) throws CannotCompileException {
        // Matched by method name alone, so every close call inside start is wrapped whatever its
        // receiver.
        if (m.getMethodName().equals("close")) {
          // Example: with runtime classpath entries [a.jar, classes] where only classes yields
          // non-empty sources, found becomes true at the second entry, the loop stops and close is
          // skipped. An exception during the check is logged, found stays false, and close still
          // runs.
          m.replace("boolean found = false;"
              + "try {"
              + "  ArchiveImpl archive = (ArchiveImpl)this.moduleRef.getModuleFile();"
              + "  String[] classpath = archive.getRuntimeClassPath();"
              + "  for (int a = 0; a < classpath.length; a++) {"
              + "    RebelSource[] sources = RebelXmlIntegrationFactory.getInstance().getRebelClassPathSources(new java.io.File(classpath[a]));"
              + "    if (sources != null && sources.length > 0) {"
              + "      found = true;"
              + "      break;"
              + "    }"
              + "  }"
              + "} catch (Exception e) {"
              + "  if (jrLogger.isEnabled())"
              + "    jrLogger.log(\"Check problem in \"+getModuleName()+\" : \"+e.getMessage());"
              + "}"
              + "if (!found) { "
              + "  $_ = $proceed($$);"
              + "} else {"
              + " jrLogger.log(\"Do not close module \"+getModuleName()+\" we might get new beans\");"
              + "}");
        }
      }
    });

  }
}
