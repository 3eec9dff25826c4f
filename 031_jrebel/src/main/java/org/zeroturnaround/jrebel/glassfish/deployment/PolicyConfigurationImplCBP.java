/*
 * Adds a read and write FilePermission on "<<ALL FILES>>" to the first grant entry built by
 * generatePermissions. This happens only when the ClassPool shows the newer server layout that
 * isNewerPayara or isNewerGlassfish checks for; otherwise the processor logs and leaves the class
 * unchanged. Each check looks up a marker class and a declared member on it, logging at debug
 * level which one is missing.
 */
package org.zeroturnaround.jrebel.glassfish.deployment;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.NewExpr;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;

public class PolicyConfigurationImplCBP extends CacheAwareJavassistClassBytecodeProcessor {

  private final Logger log = LoggerFactory.getLogger("GlassFish");
 
  public void process(ClassPool cp, ClassLoader classLoader, final CtClass ctClass) throws Exception {
    cp.importPackage("java.io");
    cp.importPackage("com.sun.enterprise.security.provider");
    // isNewerPayara runs first, and isNewerGlassfish is only consulted when it fails.
    if(!(isNewerPayara(cp) || isNewerGlassfish(cp))) {
      log.info("Won't instrument PolicyConfigurationImpl. (Not a newer payara or glassfish.)");
      return;
    }
    
    //Add permission to both read and write to <<ALL FILES>> in the first grant entry
    ctClass.getDeclaredMethod("generatePermissions").instrument(new ExprEditor() {
      // count belongs to this editor instance and advances only on GrantEntry matches, in bytecode
      // order. So ++count == 1 holds for the first matching construction alone, and later grant
      // entries are left as they are. The match is on any class name containing "GrantEntry".
      private int count=0;
      public void edit(final NewExpr e) throws CannotCompileException {
        if(e.getClassName().contains("GrantEntry") && ++count == 1) {
          // $_ is the newly built entry. The permission is turned into a
          // PolicyParser$PermissionEntry from its class name, target and actions, and PolicyParser
          // resolves through the imported provider package.
          e.replace(
          "$_ = $proceed($$);" +
          "FilePermission fp = new FilePermission(\"<<ALL FILES>>\", \"read,write\");" +
          "PolicyParser$PermissionEntry pe = new PolicyParser$PermissionEntry(fp.getClass().getName(), fp.getName(), fp.getActions());" +
          "$_.add(pe);");
        }
      }
    });
  }

  private boolean isNewerGlassfish(ClassPool cp) {
    // getOrNull yields null instead of throwing when the class is absent, so a missing marker
    // simply means false.
    CtClass context = cp.getOrNull("com.sun.enterprise.security.ee.SecuritySniffer");
    if(context == null) {
      log.debug("No SecuritySniffer found.");
      return false;
    }
    // The method must take exactly one DeploymentContext parameter.
    if(!JavassistUtil.hasDeclaredMethod(cp, context, "handles", new String[]{"org.glassfish.api.deployment.DeploymentContext"})) {
      log.debug("No 'handles(DeploymentContext context)' in SecuritySniffer");
      return false;
    }
    return true;
  }
  
  private boolean isNewerPayara(ClassPool cp) {
    CtClass context = cp.getOrNull("com.sun.enterprise.security.common.AbstractSecurityContext");
    if(context == null) {
      log.debug("No AbstractSecurityContext found.");
      return false;
    }
    if(!JavassistUtil.hasDeclaredField(context, "additional")) {
      log.debug("No 'additional' in AbstractSecurityContext");
      return false;
    }
    return true;
  }

}
