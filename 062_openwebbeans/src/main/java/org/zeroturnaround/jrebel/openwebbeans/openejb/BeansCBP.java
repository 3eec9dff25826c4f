/*
 * Makes the OpenEJB beans.xml model class implement JrBeans so it can watch the files it came from
 * and absorb entries from another Beans. register lazily creates a FileMonitorAdapter and a URL
 * set, then adds the URL to both. getUrlsIfChanged returns every registered URL once the monitor
 * reports a change, and null otherwise. mergeClasses appends another Beans' alternative classes,
 * alternative stereotypes, decorators and interceptors to this object's lists.
 */
package org.zeroturnaround.jrebel.openwebbeans.openejb;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class BeansCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("java.util");
    cp.importPackage("java.net");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.support");
    cp.importPackage("org.zeroturnaround.javarebel.integration.monitor");
    cp.importPackage("org.apache.openejb.jee");

    ctClass.addInterface(cp.get(JrBeans.class.getName()));

    // Both fields stay null until the first register call, and register creates them together.
    ctClass.addField(CtField.make("private FileMonitorAdapter __fileMonitorAdapter = null;", ctClass));
    ctClass.addField(CtField.make("private Set __sourceUrls = null;", ctClass));

    // The URL is converted to a file with ResourceUtils.getFile before it is handed to the
    // monitor.
    ctClass.addMethod(CtNewMethod.make("public void register(URL url) {"
        + "  LoggerFactory.getInstance().productPrefix(\"OpenWebBeans\").debug(\"Monitoring '{}' for new Beans\", url);"
        + "  if (__fileMonitorAdapter == null) {"
        + "    __fileMonitorAdapter = new FileMonitorAdapter();"
        + "    __sourceUrls = new HashSet();"
        + "  }"
        + "  __sourceUrls.add(url);"
        + "  __fileMonitorAdapter.addFile(ResourceUtils.getFile(url));"
        + "}", ctClass));
    // This returns the live URL set field, not a copy, and returns null when nothing was
    // registered or the monitor is not dirty.
    ctClass.addMethod(CtNewMethod.make("public Set getUrlsIfChanged() {"
        + "  if (__fileMonitorAdapter != null && __fileMonitorAdapter.isDirty()) {"
        + "    return __sourceUrls;"
        + "  }"
        + "  return null;"
        + "}", ctClass));
    // Entries from beans are appended in their existing order to the lists returned by this
    // object's own getters.
    ctClass.addMethod(CtNewMethod.make("public void mergeClasses(URL url, Beans beans) {"
        + "  getAlternativeClasses().addAll(beans.getAlternativeClasses());"
        + "  getAlternativeStereotypes().addAll(beans.getAlternativeStereotypes());"
        + "  getDecorators().addAll(beans.getDecorators());"
        + "  getInterceptors().addAll(beans.getInterceptors());"
        + "}", ctClass));
  }
}
