/*
 * Rewrites a servlet configuration class with Javassist so it implements WasRebelServletConfig and
 * gains a rebelSetMapping method. Classes without a webAppConfig field are returned unchanged.
 */
package org.zeroturnaround.jrebel.websphere.servlet;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.was.WasRebelServletConfig;

public class ServletConfigCBP extends CacheAwareJavassistClassBytecodeProcessor {
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    try {
      // The field lookup is the only check. A NotFoundException leaves the class untouched, and no
      // interface or method is added.
      ctClass.getDeclaredField("webAppConfig");
    }
    catch (NotFoundException e) {
      // this version does not support servlet rescan
      return;
    }

    ctClass.addInterface(cp.get(WasRebelServletConfig.class.getName()));

    // Lets the generated source name RebelWebApp without its package.
    cp.importPackage("org.zeroturnaround.jrebel.websphere.servlet");
    // The generated method replaces the first stored mapping with pattern and reports the old and
    // new pattern, with the servlet wrapper, to the web app if it is a RebelWebApp. With no
    // mappings it only records pattern. Either way the list ends with exactly one entry.
    ctClass.addMethod(CtNewMethod.make(
      "public void rebelSetMapping(String pattern) {" +
        "  if (this.mappings.size() > 0) {" +
        "    String old = (String)this.mappings.remove(0);" +
        "    Object webApp = ((com.ibm.ws.webcontainer.webapp.WebAppConfiguration) this.webAppConfig).getWebApp();" +
        "    if (webApp instanceof RebelWebApp) {" +
        "      ((RebelWebApp) webApp).updateMapping(old, pattern, this.servletWrapper);" +
        "    }" +
        "  }" +
        "  this.mappings.clear();" +
        "  this.mappings.add(pattern);" +
      "}", ctClass));
  }
}
