/*
 * Rewrites an adaptable container class so that, during EJB reloading, iterator and getEntry are
 * first served from a MappedContainerIterator cache built from the container's URLs. When that
 * lookup yields null, control falls through to the original code. If the class has no getURLs, one
 * is generated from getUri, because the cache is built from it. The class is also given the
 * RebelContainer interface.
 */
package org.zeroturnaround.jrebel.websphere.servlet.wlp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;

public class AdaptableContainerImplCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader classLoader, CtClass clazz) throws Exception {
    cp.importPackage("java.util");
    cp.importPackage("java.io");
    cp.importPackage("com.ibm.ws.adaptable.module.api");
    cp.importPackage("com.ibm.wsspi.adaptable.module");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");
    cp.importPackage("org.zeroturnaround.jrebel.websphere.ejb");
    cp.importPackage("org.zeroturnaround.jrebel.websphere.servlet");
    cp.importPackage("org.zeroturnaround.jrebel.websphere.servlet.wlp");

    if (!JavassistUtil.hasMethod(clazz, "getURLs", "()Ljava/util/Collection;")) {
      backportMissingMethods(cp, clazz);
    }

    // Created on first use by mciCache() and reused afterwards; nothing here resets it.
    clazz.addField(CtField.make("private volatile MappedContainerIterator$Cache mciCache = null;", clazz));
    clazz.addMethod(CtMethod.make(""
        + "private MappedContainerIterator$Cache mciCache() {"
        + "  if (mciCache == null) mciCache = "
        + "  new MappedContainerIterator$Cache(getURLs(), Entry.class);"
        + "  return mciCache;"
        + "}", clazz));

    // insertBefore with an early return: a non-null iterator replaces the original result, and
    // null falls through to the original body.
    clazz.getDeclaredMethod("iterator").insertBefore(""
        + "if (EJBReloader.isReloading()) {"
        + "  java.util.Iterator rebel = MappedContainerIterator.create(mciCache());"
        + "  if (rebel != null) return rebel;"
        + "}");

    // $1 is getEntry's first argument, the path being looked up.
    clazz.getDeclaredMethod("getEntry").insertBefore(""
        + "if (EJBReloader.isReloading()) {"
        + "  Entry rebel = (Entry)MappedContainerIterator.findEntry(mciCache(), $1);"
        + "  if (rebel != null) return rebel;"
        + "}");

    clazz.addInterface(cp.get(RebelContainer.class.getName()));
  }

  /**
   * Converts each URI from getUri to a URL. URIs whose conversion throws are left out, so the
   * collection may be shorter than the URI list, or empty.
   */
  private void backportMissingMethods(ClassPool cp, CtClass clazz) throws CannotCompileException {
    clazz.addMethod(CtMethod.make(""
        + "public java.util.Collection getURLs() {"
        + "  java.util.Collection urls = new java.util.ArrayList();"
        + "  for (java.util.Iterator it = getUri().iterator(); it.hasNext(); ) {"
        + "    try {"
        + "      urls.add(((java.net.URI)it.next()).toURL());"
        +  "    } catch (Exception ignored) {"
        + "    }"
        + "  }"
        + "  return urls;"
        + "}", clazz));
  }
}
