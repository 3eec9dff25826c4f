/*
 * Rewrites the bytecode of a CDI scanner service that has scan(CDIMetaData) so that it can report
 * changed classes and scan them again. During scan, each archive's URLs feed a WasScanContext of
 * directory watchers. A beans.xml lookup is redirected to a rebel.xml source directory when such a
 * file exists there, and each context is recorded in jrScanRoots against its beans.xml URL. Later,
 * scanForChangedClasses asks every context for changed class names and hands them to jrReScan, a
 * copy of scan that loads only those names. scan must run first, since jrScanRoots is filled only
 * there.
 */
package org.zeroturnaround.jrebel.openwebbeans.was;

import java.util.Collection;
import java.util.Map;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.FieldAccess;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.RebelSource;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class LibertyScannerServiceCBP extends CacheAwareJavassistClassBytecodeProcessor {


    @Override
    public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
        cp.importPackage("java.io");
        cp.importPackage("java.util");
        cp.importPackage("java.net");
        cp.importPackage("org.zeroturnaround.javarebel");
        cp.importPackage("org.zeroturnaround.javarebel.support");
        cp.importPackage("org.zeroturnaround.javarebel.integration.util");
        cp.importPackage("org.zeroturnaround.javarebel.integration.monitor");
        cp.importPackage("org.eclipse.jst.j2ee.commonarchivecore.internal.impl");
        cp.importPackage("org.zeroturnaround.jrebel.openwebbeans.was");
        cp.importPackage("com.ibm.ws.webbeans.context");


        ctClass.addInterface(cp.get(JrScannerService.class.getName()));
        // jrScanRoots maps each WasScanContext to the beans.xml URL found for it.
        // jrMonitoredResources maps beans.xml URLs to the MonitoredResource objects that
        // beansXMLChanged polls.
        ctClass.addField(CtField.make("public final Map jrScanRoots = new HashMap();", ctClass));
        ctClass.addField(CtField.make("public final Map jrMonitoredResources = new HashMap();", ctClass));


        // The copy below is taken before scan itself is instrumented further down, so jrReScan
        // carries none of the getEntry, getResource or findAllClassesInContainer hooks that are
        // added to scan.
        CtMethod scan = ctClass.getDeclaredMethod("scan", new CtClass[] {cp.get("com.ibm.ws.webbeans.context.CDIMetaData")});
        // jrReScan is a copy of scan that only processes the given changed classes
        CtMethod copy = CtNewMethod.copy(scan, "jrReScan", ctClass, null);
        // $2 receives the changed class names and $3 maps each beans.xml URL to its names, both as
        // built by scanForChangedClasses.
        copy.addParameter(cp.get(Collection.class.getName()));
        copy.addParameter(cp.get(Map.class.getName()));
        copy.addLocalVariable("jrBeanClassNames", cp.get(Collection.class.getName()));
        copy.addLocalVariable("jrBeansXmlUrlToClassNames", cp.get(Map.class.getName()));

        // alreadyCalled is set to 0 at the start of each rescan. The extra arguments are copied
        // into locals so that the replaced calls below can read them.
        copy.insertBefore(
            "alreadyCalled = 0;" +
            "jrBeanClassNames = $2;" +
            "jrBeansXmlUrlToClassNames = $3;"

        );

        copy.instrument(
            new ExprEditor() {
                public void edit(MethodCall m) throws CannotCompileException {
                    // getEntry is never invoked in the copy; its result is always null.
                    if (m.getMethodName().equals("getEntry"))
                        m.replace("$_ = null;");
                    else if (m.getMethodName().equals("loadBeanClasses")) {

                        // The changed names are added to the collection passed as the second
                        // argument of loadBeanClasses before the real call runs.
                        m.replace("$2.addAll(jrBeanClassNames);" +
                                "$_ = $proceed($$);"
                        );

                    } else if (m.getMethodName().equals("entrySet")) {

                        // Every entrySet call in the copy is answered from the URL-to-names map.
                        // The rescan therefore walks the beans.xml URLs recorded by scan, each
                        // paired with the names that changed under its context.
                        m.replace("$_ = jrBeansXmlUrlToClassNames.entrySet();");

                    }
                }

                public void edit(FieldAccess f) throws CannotCompileException {
                    if (!f.isWriter()) return;
                    // A write to one of these fields happens only while the field is still null. A
                    // rescan therefore adds to the objects built by the first scan instead of
                    // replacing them.
                    if (f.getFieldName().equals("beanUrls") || f.getFieldName().equals("beanClasses") || f.getFieldName().equals("bdaBeansXmlScanner")) {
                        f.replace("if (" + f.getFieldName() + " == null) {  $_ = $proceed($$);}");
                    }
                }
            }
        );
        ctClass.addMethod(copy);

        // Both scan and jrReScan call loadBeanClasses, so this null guard on beanClasses applies
        // to both.
        ctClass.getDeclaredMethod("loadBeanClasses").instrument(
            new ExprEditor() {
                public void edit(FieldAccess f) throws CannotCompileException {
                    if (!f.isWriter()) return;
                    if (f.getFieldName().equals("beanClasses")) {
                        f.replace("if (" + f.getFieldName() + " == null) {  $_ = $proceed($$);}");

                    }
                }
            }

        );













        scan.addLocalVariable("jrClassPath", cp.get(RebelSource[].class.getName()));
        scan.addLocalVariable("jrWebPath", cp.get(RebelSource[].class.getName()));
        scan.addLocalVariable("jrWsc", cp.get(WasScanContext.class.getName()));

        // Each call to scan makes a fresh WasScanContext. The rebel source arrays stay null until
        // a getEntry call fills them.
        scan.insertBefore(
            "  jrWsc = new WasScanContext();" +
            "  jrClassPath = null;" +
            "  jrWebPath = null;"
        );

        scan.instrument(
            new ExprEditor() {
                public void edit(MethodCall m) throws CannotCompileException {
                    if (m.getMethodName().equals("getEntry")) {

                        // After the real getEntry runs, every URL of the receiver is handed to
                        // addWebSource so that its WEB-INF/classes is watched. The rebel.xml
                        // classpath and web sources are taken from the first URL for which either
                        // lookup returns non-null.
                        m.replace("$_ = $proceed($$);"+
                                "jrClassPath = null;" +
                                "jrWebPath = null;" +
                                "for (Iterator it = $0.getURLs().iterator(); it.hasNext();) {" +
                                "  URL url = (URL) it.next();" +
                                "  File f = ResourceUtils.getFile(url);" +
                                "  jrWsc.addWebSource(f);" +
                                "  if (jrClassPath == null && jrWebPath == null) {" +
                                "    jrClassPath = RebelXmlIntegrationFactory.getInstance().getRebelClassPathSources(f);" +
                                "    jrWebPath = RebelXmlIntegrationFactory.getInstance().getRebelWebSources(f);" +
                                "  }" +
                                "}"
                        );
                    } else if (m.getMethodName().equals("getResource")) {

                        // A receiver path containing WEB-INF selects the web sources and
                        // WEB_INF_BEANS_XML; any other path selects the classpath sources and
                        // META_INF_BEANS_XML. A matching rebel.xml file replaces the returned URL
                        // and is monitored. Otherwise the original URL is monitored, but only if
                        // it is a file URL. The context is recorded against the final URL, which
                        // may be null.
                        m.replace(
                            "$_ = $proceed($$);"+
                            "URL n;" +
                            "if ($0.getPath().indexOf(\"WEB-INF\") != -1) {" +
                            "  n = WasScanContext.getRebelFile(jrWebPath, WEB_INF_BEANS_XML);" +
                            "} else {" +
                            "  n = WasScanContext.getRebelFile(jrClassPath, META_INF_BEANS_XML);" +
                            "}" +
                            "if (n != null) {" +
                            "  LoggerFactory.getLogger(\"OpenWebBeans\").info(\"Replaced beans.xml to: {}\", n);" +
                            "  $_ = n;" +
                            "  jrMonitoredResources.put(n, new MonitoredResource(ResourceUtil.asResource(n)));" +
                            "} else if (ResourceUtils.isFileURL($_)) {" +
                            "  jrMonitoredResources.put($_, new MonitoredResource(ResourceUtil.asResource($_)));" +
                            "}" +
                            "jrScanRoots.put(jrWsc, $_);"

                        );
                    } else if (m.getMethodName().equals("findAllClassesInContainer")) {

                        // The first argument's file URLs are watched as class directories. The
                        // class names found under the rebel classpath sources are added to the
                        // collection that is returned.
                        m.replace(
                            "$_ = $proceed($$);" +
                            "jrWsc.addSources($1.getURLs());" +
                            "if (jrClassPath != null) {  Set jrNames = jrWsc.addSource(jrClassPath);  $_.addAll(jrNames);}"

                        );
                    }
                }
            }
        );

        // Every monitored resource is checked with no early exit, so each modified beans.xml is
        // logged, not just the first one.
        ctClass.addMethod(CtNewMethod.make(
            "public boolean beansXMLChanged() {" +
            "  boolean result = false;" +
            "  for (Iterator it = jrMonitoredResources.values().iterator(); it.hasNext();) {" +
            "    MonitoredResource resource = (MonitoredResource)it.next();" +
            "    if (resource.modified()) {" +
            "      result = true;" +
            "      LoggerFactory.getLogger(\"OpenWebBeans\").info(\"beans.xml modified: {}\", resource);" +
            "    }" +
            "  }" +
            "  return result;" +
            "}",
            ctClass
        ));

        // Returns an empty set when scan never ran. A key that is not CDIMetaData is passed on as
        // null. For 25 changed names, the log shows "25 classes" rather than the list. Exceptions
        // from jrReScan are passed on to the caller.
        ctClass.addMethod(CtNewMethod.make(
            "public Set scanForChangedClasses(Object key) {" +
            "  Set jrAllNames = new HashSet();" +
            "  if (jrScanRoots.size() > 0) {" +
            "    Map beansXmlUrlToClassNames = new HashMap();" +
            "    for (Iterator it = jrScanRoots.keySet().iterator(); it.hasNext();) {" +
            "      WasScanContext wsc = (WasScanContext)it.next();" +
            "      Set jrNames = wsc.getAddedOrChangedPaths();" +
            "      jrAllNames.addAll(jrNames);" +
            "      beansXmlUrlToClassNames.put(jrScanRoots.get(wsc), jrNames);" +
            "    }" +
            "    String message = jrAllNames.size() > 10 ? jrAllNames.size() + \" classes\" : jrAllNames.toString();" +
            "    LoggerFactory.getLogger(\"OpenWebBeans\").trace(\"On scan changed: \" + message);" +
            "    if (!(key instanceof CDIMetaData)) key = null;" +
            "    if (jrAllNames.size() > 0) {" +
            "      try{" +
            "        beanClassesSet = null;" +
            "        jrReScan((CDIMetaData)key, jrAllNames, beansXmlUrlToClassNames);" +
            "      } catch (Exception e) { throw new RuntimeException(e); }" +
            "    }" +
            "  }" +
            "  return jrAllNames;" +
            "}",
            ctClass
        ));

        ctClass.addMethod(CtMethod.make(
            "public Set jrGetBeanClasses() {" +
            "  return getBeanClasses();" +
            "}", ctClass
        ));

    }
}
