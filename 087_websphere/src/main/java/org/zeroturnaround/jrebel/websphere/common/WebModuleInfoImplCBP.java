/*
 * Turns a web-module info class into a RebelApplication that registers itself with its parent,
 * lists the root URLs of its container and reports its one class loader. Bundle-entry URLs from
 * the container are converted to local URLs by the private toLocalUrl helper before getModuleRoots
 * returns them.
 */
package org.zeroturnaround.jrebel.websphere.common;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class WebModuleInfoImplCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("java.net");
    cp.importPackage("java.util");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");

    RebelApplicationCBP.patchRebelApplicationCommon(cp, ctClass);

    // Only the first constructor in Javassist's list is patched. The module registers as a child
    // only when its classLoaderFactory field is a RebelApplication.
    ctClass.getDeclaredConstructors()[0].insertAfter(
      "if (classLoaderFactory instanceof RebelApplication){" +
      "  ((RebelApplication)classLoaderFactory).jrAddChild(this);" +
      "}");
    ctClass.addField(CtField.make("private Logger log = LoggerFactory.getLogger(\"WebSphere\");", ctClass));
    // For the bundleentry protocol, the connection's getLocalURL is called through reflection; any
    // other URL is returned unchanged.
    ctClass.addMethod(CtMethod.make("private URL toLocalUrl(URL url) {" +
        "  if (\"bundleentry\".equals(url.getProtocol())) {" +
        "    URLConnection conn = url.openConnection();" +
        "    return (URL) ReflectionUtil.invoke(conn, \"getLocalURL\");" +
        "  }" +
        "  return url;" +
        "}", ctClass));

    // The LinkedHashSet drops duplicate URLs while keeping container order. On failure the error
    // is logged and the roots gathered so far are returned.
    ctClass.addMethod(CtMethod.make("public List getModuleRoots() throws Exception {" +
        "  Collection urls = getContainer().getURLs();" +
        "  Set roots = new LinkedHashSet();" +
        "  try {" +
        "    for (Iterator it = urls.iterator(); it.hasNext(); ) {" +
        "      URL url = (URL) it.next();" +
        "      roots.add(toLocalUrl(url));" +
        "    }" +
        "  } catch (Exception e) {" +
        "    log.error(\"getModuleRoots failed: \" + urls, e);" +
        "  }" +
        "  return new ArrayList(roots);" +
        "}", ctClass));
    ctClass.addMethod(CtMethod.make("public List getCurrentClassLoaders() {" +
        "  List loaders = new ArrayList(1);" +
        "  loaders.add(getClassLoader());" +
        "  return loaders;" +
        "}", ctClass));
  }
}
