/*
 * Adds JrBeansInfo to the OpenEJB BeansInfo class. The two added methods, jrUpdate and
 * jrUpdateManagedClasses, merge a freshly read Beans descriptor into the existing info. The bodies
 * depend on the class shape: when a bdas field exists, the info is kept per archive and matched by
 * URL; otherwise it is one flat set of collections. jrUpdate refreshes alternatives, stereotype
 * alternatives, decorators and interceptors. jrUpdateManagedClasses adds only the classes not
 * already known and returns exactly those, so a caller can act on the new beans alone.
 */
package org.zeroturnaround.jrebel.openwebbeans.openejb;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.SerialVersionUID;
import org.zeroturnaround.javarebel.integration.support.CBPs;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;

public class BeansInfoCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(final ClassPool cp,
                      final ClassLoader cl,
                      final CtClass ctClass) throws Exception {
    // This runs before the interface and methods are added. The serialVersionUID is therefore
    // computed from the unchanged class, and it is only added if the class does not already
    // declare one.
    SerialVersionUID.setSerialVersionUID(ctClass);
    // The imports let the injected bodies name Iterator, URL, CompositeBeans, Beans and
    // BeansInfo$BDAInfo without qualification.
    CBPs.DirectProcessor processor = CBPs.process(cp, ctClass)
            .importPackage("java.util")
            .importPackage("java.net")
            .importPackage("org.apache.openejb.jee")
            .importPackage("org.apache.openejb.cdi")
            .importPackage("org.apache.openejb.assembler.classic")
            .importPackage("org.apache.webbeans.spi")

            .addInterface(JrBeansInfo.class);

    // In the per-archive branch, jrUpdate casts its argument to CompositeBeans. For each archive
    // it looks up the four collections by the archive's URI converted to a URL, skips lookups that
    // return null, and appends without clearing. The flat branch instead clears each collection
    // and refills it from beans, so the old contents are replaced. Both versions of
    // jrUpdateManagedClasses compute the difference and merge it. Example: known managedClasses
    // {A,B} and descriptor classes [A,B,C] give newBeans {C}; managedClasses becomes {A,B,C} and
    // {C} is returned. In the per-archive branch, archives without a descriptor take their classes
    // from getNotManagedClasses.
    if (JavassistUtil.hasDeclaredField(ctClass, "bdas")) {
      // per-archive bean deployment infos
      processor.addMethod("public void jrUpdate(Beans beans) {"
              + "  CompositeBeans cb = (CompositeBeans) beans;"
              + "  for (Iterator it = bdas.iterator(); it.hasNext(); ) {"
              + "    BeansInfo$BDAInfo bda = (BeansInfo$BDAInfo) it.next();"
              + "    URL url = bda.uri.toURL();"
              + "    Collection c = (Collection) cb.getAlternativesByUrl().get(url);"
              + "    if (c != null) bda.alternatives.addAll(c);"
              + "    c = (Collection) cb.getAlternativeStereotypesByUrl().get(url);"
              + "    if (c != null) bda.stereotypeAlternatives.addAll(c);"
              + "    c = (Collection) cb.getDecoratorsByUrl().get(url);"
              + "    if (c != null) bda.decorators.addAll(c);"
              + "    c = (Collection) cb.getInterceptorsByUrl().get(url);"
              + "    if (c != null) bda.interceptors.addAll(c);"
              + "  }"
              + "}")
              .addMethod("public Set jrUpdateManagedClasses(Beans beans) {"
                      + "  Set newBeans = new HashSet();"
                      + "  Map managedClassesByUri = beans.getManagedClasses();"
                      + "  for (Iterator it = bdas.iterator(); it.hasNext(); ) {"
                      + "    BeansInfo$BDAInfo bda = (BeansInfo$BDAInfo) it.next();"
                      + "    Set newManagedClasses = new HashSet((List) managedClassesByUri.get(bda.uri.toURL()));"
                      + "    newManagedClasses.removeAll(bda.managedClasses);"
                      + "    bda.managedClasses.addAll(newManagedClasses);"
                      + "    newBeans.addAll(newManagedClasses);"
                      + "  }"
                      + "  Map notManagedClassesByUri = beans.getNotManagedClasses();"
                      + "  for (Iterator it = noDescriptorBdas.iterator(); it.hasNext(); ) {"
                      + "    BeansInfo$BDAInfo bda = (BeansInfo$BDAInfo) it.next();"
                      + "    Set newManagedClasses = new HashSet((List) notManagedClassesByUri.get(bda.uri.toURL()));"
                      + "    newManagedClasses.removeAll(bda.managedClasses);"
                      + "    bda.managedClasses.addAll(newManagedClasses);"
                      + "    newBeans.addAll(newManagedClasses);"
                      + "  }"
                      + "  return newBeans;"
                      + "}");
    } else {
      // flat bean info
      processor.addMethod("public void jrUpdate(Beans beans) {"
              + "  alternativeClasses.clear();"
              + "  alternativeStereotypes.clear();"
              + "  decorators.clear();"
              + "  interceptors.clear();"
              + "  alternativeClasses.addAll(beans.getAlternativeClasses());"
              + "  alternativeStereotypes.addAll(beans.getAlternativeStereotypes());"
              + "  decorators.addAll(beans.getDecorators());"
              + "  interceptors.addAll(beans.getInterceptors());"
              + "}")
              .addMethod("public Set jrUpdateManagedClasses(Beans beans) {"
                      + "  Set newBeans = new HashSet(beans.getManagedClasses());"
                      + "  newBeans.removeAll(managedClasses);"
                      + "  managedClasses.addAll(newBeans);"
                      + "  return newBeans;"
                      + "}");
    }
  }
}
