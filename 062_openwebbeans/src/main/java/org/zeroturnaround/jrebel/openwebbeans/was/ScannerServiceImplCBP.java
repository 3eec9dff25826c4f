/*
 * Rewrites the bytecode of a CDI scanner service that has ecsScan and loadBeansXML, so that
 * classes from rebel.xml source directories reach its bean class set. loadBeansXML first looks for
 * the requested beans.xml path in the web or classpath rebel sources of each runtime classpath
 * entry. The first match found is returned and monitored, and the original lookup is skipped.
 * After each ecsScan, a WasScanContext watches the rebel classpath sources, is mapped to that
 * scan's beans.xml file, and adds the class names found there to beanClasses.
 * scanForChangedClasses later polls each context and adds changed classes the same way.
 */
package org.zeroturnaround.jrebel.openwebbeans.was;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class ScannerServiceImplCBP extends CacheAwareJavassistClassBytecodeProcessor{

    public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
        cp.importPackage("java.io");
        cp.importPackage("java.util");
        cp.importPackage("org.zeroturnaround.javarebel");
        cp.importPackage("org.zeroturnaround.javarebel.support");
        cp.importPackage("org.zeroturnaround.javarebel.integration.util");
        cp.importPackage("org.zeroturnaround.javarebel.integration.monitor");
        cp.importPackage("org.eclipse.jst.j2ee.commonarchivecore.internal.impl");
        cp.importPackage("org.zeroturnaround.jrebel.openwebbeans.was");


        // jrScanRoots maps each WasScanContext to the beans.xml file name of its ecsScan.
        // jrMonitoredResources maps beans.xml File objects to their monitors.
        ctClass.addField(CtField.make("public final Map jrScanRoots = new HashMap();", ctClass));
        ctClass.addField(CtField.make("public final Map jrMonitoredResources = new HashMap();", ctClass));

        // This code runs after the original body, so beansXML refers to what that scan left. One
        // context covers every runtime classpath entry of the archive. For each entry, the class
        // names under its sources are converted using the archive, added to beanClasses and
        // recorded against the beans.xml file. An entry with no rebel sources adds nothing,
        // because addSource returns an empty set for null.
        ctClass.getDeclaredMethod("ecsScan").insertAfter(
            "WasScanContext wsc = new WasScanContext();" +
            "jrScanRoots.put(wsc, beansXML.getFile());"+
            "ArchiveImpl jrArchive = (ArchiveImpl)$1;" +
            "String[] classpath = jrArchive.getRuntimeClassPath();"+
            "for (int a = 0; a < classpath.length; a++) {" +
            "  RebelSource[] sources = RebelXmlIntegrationFactory.getInstance().getRebelClassPathSources(new File(classpath[a]));" +
            "  Set jrNames = wsc.addSource(sources);" +
            "  Set jrClasses = convertClassNamesToClass($1, jrNames);" +
            "  beanClasses.addAll(jrClasses);" +
            "  setClassesPerBeansXML(jrClasses, beansXML.getFile());" +
            "}"
        );

        ctClass.addInterface(cp.get(JrScannerService.class.getName()));

        // The key argument is ignored, and class names are converted with a null archive. If
        // ecsScan never ran, the loop has nothing to visit and an empty set is returned.
        ctClass.addMethod(CtNewMethod.make(
            "public Set scanForChangedClasses(Object key) {" +
            "  Set jrAllNames = new HashSet();" +
            "  for (Iterator it = jrScanRoots.keySet().iterator(); it.hasNext();) {" +
            "    WasScanContext wsc = (WasScanContext)it.next();" +
            "    Set jrNames = wsc.getAddedOrChangedPaths();" +
            "    Set jrClasses = convertClassNamesToClass(null, jrNames);" +
            "    beanClasses.addAll(jrClasses);" +
            "    setClassesPerBeansXML(jrClasses, (String)jrScanRoots.get(wsc));" +
            "    jrAllNames.addAll(jrNames);" +
            "  }" +
            "  return jrAllNames;" +
            "}",
            ctClass
        ));

        // jrMonitoredResources is filled only by the redirected loadBeansXML. This method
        // therefore returns false when no rebel.xml beans.xml was found.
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



        // Prefer a beans.xml found in the rebel.xml source directories over the archived one
        ctClass.getDeclaredMethod("loadBeansXML").insertBefore(
            "ArchiveImpl jrArchive = (ArchiveImpl)$1;" +
            "String[] classpath = jrArchive.getRuntimeClassPath();"+
            "for (int a = 0; a < classpath.length; a++) {" +
            "  RebelSource[] sources;" +
            "  if ($2.indexOf(\"WEB-INF\") != -1)" +
            "    sources = RebelXmlIntegrationFactory.getInstance().getRebelWebSources(new File(classpath[a]));" +
            "  else " +
            "    sources = RebelXmlIntegrationFactory.getInstance().getRebelClassPathSources(new File(classpath[a]));" +
            "  if (sources != null) {" +
            "    for (int i = 0; i < sources.length; i++) {" +
            "      File n = new File(sources[i].getDir(), $2);" +
            "      if (sources[i].acceptPath($2) && n.exists()) {" +
            "        try {" +
            "          LoggerFactory.getLogger(\"OpenWebBeans\").info(\"Replaced beans.xml to: {}\", n);" +
            "          jrMonitoredResources.put(n, new MonitoredResource(new FileResource(n)));" +
            "          return n.toURL();" +
            "        } catch (Exception e) {}" +
            "      }" +
            "    }" +
            "  }" +
            "}"
        );

        ctClass.addMethod(CtMethod.make(
            "public Set jrGetBeanClasses() {" +
            "  return getBeanClasses();" +
            "}", ctClass
        ));

    }
}
