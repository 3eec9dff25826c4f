/*
 * Rewrites the OpenEJB annotation deployer with Javassist so that, while OpenWebBeansReloader
 * reports a reload, bean discovery yields only newly found classes. Constructors register each
 * deployer with the reloader. In deploy(EjbModule), the result of getBeanClasses is narrowed to
 * the new beans known to the JrAnnotationFinder helper, isMetadataComplete is forced to false, and
 * add calls skip elements already present. Inside getBeanClasses, beans.xml lookups can fall back
 * to source directories, and URL-keyed map entries are merged rather than replaced. Both a
 * value-returning and a void getBeanClasses shape are supported, chosen by inspecting the class
 * being rewritten.
 */
package org.zeroturnaround.jrebel.openwebbeans.openejb;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.jrebel.openwebbeans.OpenWebBeansReloader;
import org.zeroturnaround.jrebel.openwebbeans.xbean.JrAnnotationFinder;

public class AnnotationDeployerDiscoverAnnotatedBeansCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // These imports let the injected source strings below use short names such as URL, ArrayList,
    // Iterator, File, LoggerFactory and URLs; they must be set before any insert or replace is
    // compiled.
    cp.importPackage("java.net");
    cp.importPackage("java.util");
    cp.importPackage("java.io");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.apache.openejb.util");

    // Only constructors that call super are patched. A constructor delegating through this(...) is
    // skipped, so each new deployer reaches registerDeployer once, at the end of the super-calling
    // constructor.
    for (CtConstructor c: ctClass.getDeclaredConstructors()) {
      if (c.callsSuper()) {
        c.insertAfter(OpenWebBeansReloader.class.getName() + ".registerDeployer($0);");
      }
    }

    // The return type decides which replacement body is used for getBeanClasses calls in deploy:
    // filtering the returned collection, or filtering the maps passed in as arguments.
    final boolean getBeanClassesReturns = ctClass.getDeclaredMethod("getBeanClasses").getReturnType() != CtClass.voidType;

    ctClass.getDeclaredMethod("deploy", cp.get(new String[] { "org.apache.openejb.config.EjbModule" })).instrument(
        new ExprEditor() {
          public void edit(MethodCall m) throws CannotCompileException {
            if (m.getMethodName().equals("getBeanClasses")) {
              if (getBeanClassesReturns) {
                // The returned collection is copied into a new ArrayList before retainAll, so the
                // list produced by the real call is not trimmed. $1 is the finder argument, cast
                // to JrAnnotationFinder. For example, if 10 classes come back and 2 are in
                // getNewBeans, the debug line reads "We have 2 new classes, total is: 10".
                m.replace("{"
                        + "  $_ = $proceed($$);"
                        + "  if (" + OpenWebBeansReloader.class.getName() + ".isReloading()) {"
                        + "    " + JrAnnotationFinder.class.getName() + " jrFinder = (" + JrAnnotationFinder.class.getName() + ")$1;"
                        + "    int size = $_.size();"
                        + "    $_ = new ArrayList($_); "
                        + "    $_.retainAll(jrFinder.getAnnotationFinderHelper().getNewBeans());"
                        + "    LoggerFactory.getLogger(\"" + "OpenWebBeans" + "\").debug(\"We have \" + $_.size() + \" new classes, total is: \" + size);"
                        + "    for (Iterator it = $_.iterator(); it.hasNext(); ) {"
                        + "      LoggerFactory.getLogger(\"" + "OpenWebBeans" + "\").trace(\"new class: {}\", it.next());"
                        + "    }"
                        + "  }"
                        + "}");
              } else {
                // In the void form, $2 is the finder and $3 and $4 are maps whose values are
                // lists. Each list is trimmed in place with retainAll, so deploy only sees new
                // classes. totalSize is added up before trimming, so the log compares the new
                // count against the full count.
                m.replace("{"
                        + "  $proceed($$);"
                        + "  if (" + OpenWebBeansReloader.class.getName() + ".isReloading()) {"
                        + "    " + JrAnnotationFinder.class.getName() + " jrFinder = (" + JrAnnotationFinder.class.getName() + ") $2;"
                        + "    List newClasses = jrFinder.getAnnotationFinderHelper().getNewBeans();"
                        + "    List newManagedClasses = new ArrayList();"
                        + "    int totalSize = 0;"
                        + "    for (Iterator it = $3.values().iterator(); it.hasNext(); ) {"
                        + "      List classes = (List) it.next();"
                        + "      totalSize += classes.size();"
                        + "      classes.retainAll(newClasses);"
                        + "      newManagedClasses.addAll(classes);"
                        + "    }"
                        + "    for (Iterator it = $4.values().iterator(); it.hasNext(); ) {"
                        + "      List classes = (List) it.next();"
                        + "      totalSize += classes.size();"
                        + "      classes.retainAll(newClasses);"
                        + "      newManagedClasses.addAll(classes);"
                        + "    }"
                        + "    LoggerFactory.getLogger(\"" + "OpenWebBeans" + "\").debug(\"We have \" + newManagedClasses.size() + \" new classes, total is: \" + totalSize);"
                        + "    for (Iterator it = newManagedClasses.iterator(); it.hasNext(); ) {"
                        + "      LoggerFactory.getLogger(\"" + "OpenWebBeans" + "\").trace(\"new class: {}\", it.next());"
                        + "    }"
                        + "  }"
                        + "}");
              }
            } else if (m.getMethodName().equals("isMetadataComplete")) {
              // While reloading, the module is reported as not metadata-complete, whatever the
              // real call returned; outside a reload the original value is kept.
              m.replace("{"
                      + "  $_ = $proceed($$);"
                      + "  if (" + OpenWebBeansReloader.class.getName() + ".isReloading()){"
                      + "    $_ = Boolean.FALSE;"
                      + "  }"
                      + "}");
            } else if (m.getMethodName().equals("add")) {
              // Every add call inside deploy becomes conditional on contains, so a repeated deploy
              // during reload does not append the same element twice. When the add is skipped, the
              // result keeps its default value.
              m.replace("if (!$0.contains($1)) {"
                      + "  $_ = $proceed($$);"
                      + "}");
            }
          }
        });

    // hasBeansXml is checked for a boolean return and for one or two parameters, so the generated
    // code calls it with matching arguments and tests success as true or as non-null.
    final boolean isBooleanReturnType = ctClass.getDeclaredMethod("hasBeansXml").getReturnType().equals(cp.get(boolean.class.getName()));
    final int hasBeansXmlParamCount = ctClass.getDeclaredMethod("hasBeansXml").getParameterTypes().length;

    ctClass.getDeclaredMethod("getBeanClasses").instrument(
        new ExprEditor() {
          public void edit(MethodCall m) throws CannotCompileException {
            if ("hasBeansXml".equals(m.getMethodName())) {
              // First the URL's own directory is checked for META-INF/beans.xml and, if found, the
              // original call is made. Otherwise, for a JrWebappAggregatedArchive, the URL is
              // mapped to its source URL and each web source directory is tried in turn until one
              // succeeds. If there are no web sources, the call is made with the mapped URL rather
              // than the original. Any other archive simply gets the original call.
              m.replace(
                  "URL u = $1;"
                      + "if (new File(URLs.toFile(u), \"META-INF/beans.xml\").exists()) {"
                      + "  $_ = " + (hasBeansXmlParamCount == 2 ? "$proceed(u, $2);" : "$proceed(u);")
                      + "}else if (aggregatedArchive instanceof " + JrWebappAggregatedArchive.class.getName() + ") {"
                      + "  u = ((" + JrWebappAggregatedArchive.class.getName() + ") aggregatedArchive).jrGetSourceURL(u);"
                      + "  RebelSource[] webSources = RebelXmlIntegrationFactory.getInstance().getRebelWebSources(u);"
                      + "  if (webSources != null && webSources.length > 0) {"
                      + "    for (int i = 0; i < webSources.length; i++) {"
                      + "      u = webSources[i].getDir().toURI().toURL();"
                      + "      $_ = " + (hasBeansXmlParamCount == 2 ? "$proceed(u, $2);" : "$proceed(u);")
                      + "      if (" + (isBooleanReturnType ? "$_" : "$_ != null") + ") {"
                      + "        break;"
                      + "      }"
                      + "    }"
                      + "  } "
                      + "  else {"
                      + "    $_ = " + (hasBeansXmlParamCount == 2 ? "$proceed(u, $2);" : "$proceed(u);")
                      + "  }"
                      + "} else {"
                      + "  $_ = " + (hasBeansXmlParamCount == 2 ? "$proceed(u, $2);" : "$proceed(u);")
                      + "}");
            } else if (m.getMethodName().equals("put")) {
              // When the key is a URL that is already mapped, the old and new lists are joined
              // through a HashSet. For example, [A, B] plus [B, C] is stored as a list of A, B and
              // C with duplicates removed, in hash order rather than insertion order. Other keys
              // pass through unchanged.
              m.replace("{"
                      + "  if ($1 instanceof java.net.URL && $0.containsKey($1)) {"
                      + "    Set s = new HashSet((List) $0.get($1));"
                      + "    s.addAll((List) $2);"
                      + "    $_ = $proceed($1, new ArrayList(s));"
                      + "  }"
                      + "  else"
                      + "    $_ = $proceed($$);"
                      + "}");
            }
          }
        });
  }
}
