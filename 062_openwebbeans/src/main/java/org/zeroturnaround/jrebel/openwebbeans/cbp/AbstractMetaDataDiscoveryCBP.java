/*
 * Rewrites a metadata discovery class at load time with Javassist so that bean archives can be
 * rescanned after class files change. It adds fields for watchers, pending changes and monitored
 * beans.xml resources, hooks initFinder to create the watchers, and adds scanForChangedClasses,
 * which drains the changes gathered by the generated updateBeanMetadata under the watchers lock.
 * It also redirects resource lookup in registerBeanArchives, records file-based .xml archive URLs
 * for beansXMLChanged, and adds jrGetBeanClasses. The generated update logic comes in two
 * variants, chosen by whether the class declares annotationFinders.
 */
package org.zeroturnaround.jrebel.openwebbeans.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;
import org.zeroturnaround.jrebel.openwebbeans.was.JrScannerService;
import org.zeroturnaround.jrebel.openwebbeans.xbean.JrAnnotationFinder;

public class AbstractMetaDataDiscoveryCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ct) throws Exception {
    // Classes without getBeanDeploymentUrls are left unchanged; the watchers created after
    // initFinder are built from that method's result.
    if (!JavassistUtil.hasDeclaredMethod(ct, "getBeanDeploymentUrls")) {
      return;
    }

    // These imports let the source strings below use short names such as Logger,
    // MonitoredResource, Watcher, AMDDHelper and CdiArchive.
    cp.importPackage("java.net");
    cp.importPackage("java.util");
    cp.importPackage("org.apache.webbeans.corespi.scanner.xbean");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.support");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");
    cp.importPackage("org.zeroturnaround.javarebel.integration.monitor");
    cp.importPackage("org.zeroturnaround.javarebel.watcher");
    cp.importPackage("org.zeroturnaround.jrebel.openwebbeans.util");
    cp.importPackage("org.apache.xbean.finder.archive");
    cp.importPackage("java.io");

    ct.addField(CtField.make("private static final Logger log = LoggerFactory.getLogger(\"OpenWebBeans\");", ct));
    // watchers maps each URL to a Watcher, as cast in checkForChanges, and is also the lock held
    // on every generated path that reads or writes pendingChanges.
    ct.addField(CtField.make("private final Map watchers = new HashMap();", ct));
    ct.addField(CtField.make("private final Set pendingChanges = new HashSet();", ct));
    ct.addField(CtField.make("public final Map jrMonitoredResources = new HashMap();", ct));

    // The fields must already exist here, because Javassist compiles the inserted source against
    // the class as it stands and that source refers to watchers.
    patchInitFinder(ct);

    ct.addInterface(cp.get(JrScannerService.class.getName()));

    // The private helpers are generated before scanForChangedClasses, because its call to
    // updateBeanMetadata() only compiles once that method has been added.
    updateBeanMetadata(ct);

    // Copying and then clearing pendingChanges inside the lock hands each collected class name to
    // a single caller. For example, changes A and B yield {A, B} once, and the next call returns
    // an empty set unless a watcher reports something new.
    ct.addMethod(CtMethod.make("public Set scanForChangedClasses(Object key) {" +
        "  updateBeanMetadata();" +
        "  synchronized (watchers) {" +
        "    Set result = new HashSet(pendingChanges);" +
        "    pendingChanges.clear();" +
        "    return result;" +
        "  }" +
        "}", ct));

    // Every monitored resource is checked rather than stopping at the first hit, so each modified
    // beans.xml gets logged. beanArchiveService is reset only when at least one changed and it
    // implements JrBeanArchiveService.
    ct.addMethod(CtMethod.make("public boolean beansXMLChanged() {" +
        "  boolean result = false;" +
        "  for (Iterator it = jrMonitoredResources.values().iterator(); it.hasNext();) {" +
        "    MonitoredResource resource = (MonitoredResource)it.next();" +
        "    if (resource.modified()) {" +
        "      result = true;" +
        "      log.info(\"beans.xml modified: {}\", resource);" +
        "    }" +
        "  }" +
        "  if (result && beanArchiveService instanceof " + JrBeanArchiveService.class.getName() + ") {" +
        "    ((" + JrBeanArchiveService.class.getName() + ") beanArchiveService).jrReset();" +
        "  }" +
        "  return result;" +
        "}", ct));

    // Each getResources call inside registerBeanArchives is replaced by getTransparentResources,
    // which receives the original call target ($0) and its first argument ($1).
    ct.getDeclaredMethod("registerBeanArchives").instrument(new ExprEditor() {
      @Override
      public void edit(MethodCall m) throws CannotCompileException {
        if ("getResources".equals(m.getMethodName())) {
          m.replace("$_ = IntegrationFactory.getInstance().getTransparentResources($0, $1);");
        }
      }
    });

    // Only file URLs ending in .xml are recorded. They are keyed by URL, so registering the same
    // location again replaces the earlier MonitoredResource.
    ct.getDeclaredMethod("addWebBeansXmlLocation").insertBefore(
      "if (ResourceUtils.isFileURL(beanArchiveUrl) && beanArchiveUrl.toString().endsWith(\".xml\")) {" +
      "  jrMonitoredResources.put(beanArchiveUrl, new MonitoredResource(ResourceUtil.asResource(beanArchiveUrl)));" +
      "}");

    // This variant clears beanClassesPerBda before calling getBeanClassesPerBda, then flattens the
    // per-archive collections into one set, so a class listed in several archives appears once.
    if (JavassistUtil.hasDeclaredField(ct, "beanClassesPerBda")) {
      ct.addMethod(CtMethod.make(
        "public Set jrGetBeanClasses() {" +
        "  this.beanClassesPerBda = null;" +
        "  Set result = new HashSet();" +
        "  Map map = getBeanClassesPerBda();" +
        "  for (Iterator i = map.values().iterator(); i.hasNext(); ) {" +
        "    Collection c = (Collection) i.next();" +
        "    result.addAll(c);" +
        "  }" +
        "  return result;" +
        "}", ct));
    } else {
      // Without that field, the class's own getBeanClasses result is returned unchanged.
      ct.addMethod(CtMethod.make(
        "public Set jrGetBeanClasses() {" +
        "  return getBeanClasses();" +
        "}", ct));
    }

    // The three path checks get the same prefix: a path containing /jrebel after its first
    // character returns that index before the original logic runs. For "lib/jrebel.jar" indexOf
    // gives 3 and returns, while "/jrebel/x" gives 0 and falls through. A missing method is
    // skipped.
    try {
      ct.getDeclaredMethod("isKnownJar").insertBefore(
        "int idx = path.indexOf(\"/jrebel\");" +
          "if (idx > 0) {" +
          "  return idx;" +
          "}");
    } catch (NotFoundException nfe) {
      // OK
    }

    try {
      ct.getDeclaredMethod("isExcludedJar", new CtClass[]{cp.get(String.class.getName())}).insertBefore(
        "int idx = path.indexOf(\"/jrebel\");" +
          "if (idx > 0) {" +
          "  return idx;" +
          "}");
    } catch (NotFoundException nfe) {
      // OK
    }

    try {
      ct.getDeclaredMethod("getKnownJarIdx", new CtClass[]{cp.get(String.class.getName())}).insertBefore(
        "int idx = path.indexOf(\"/jrebel\");" +
          "if (idx > 0) {" +
          "  return idx;" +
          "}");
    } catch (NotFoundException nfe) {
      // OK
    }
  }

  /**
   * Watchers are created after initFinder returns, from the URLs getBeanDeploymentUrls reports at
   * that point, and under the same lock used when they are later read.
   */
  private void patchInitFinder(CtClass ct) throws NotFoundException, CannotCompileException {
    CtMethod m = ct.getDeclaredMethod("initFinder");
    m.insertAfter(
      "synchronized (watchers) {" +
      "  AMDDHelper.createWatchers(watchers, getBeanDeploymentUrls());" +
      "}");
  }

  private void updateBeanMetadata(CtClass ct) throws CannotCompileException {
    // With annotationFinders, changed classes are fed into the existing finders one by one;
    // without it, the whole OwbAnnotationFinder is rebuilt on change.
    if (JavassistUtil.hasDeclaredField(ct, "annotationFinders")) {

      // For each changed class, every JrAnnotationFinder whose archive is a CdiArchive and
      // supplies bytecode rereads and relinks it, and the name is added to each FoundClasses list
      // lacking it. An exception from one finder is swallowed and the next is tried.
      // beanClassesPerBda is cleared only if fed > 0; changes {A, B} where only A's bytecode is
      // found give fed = 1.
      ct.addMethod(CtMethod.make(
          "private void jrFeedChanges(Set changes) {" +
          "  if (annotationFinders == null) {" +
          "    return;" +
          "  }" +
          "  int fed = 0;" +
          "  for (Iterator cit = changes.iterator(); cit.hasNext(); ) {" +
          "    String className = (String) cit.next();" +
          "    boolean fedThisClass = false;" +
          "    for (Iterator it = annotationFinders.iterator(); it.hasNext(); ) {" +
          "      Object f = it.next();" +
          "      if (!(f instanceof " + JrAnnotationFinder.class.getName() + ")) {" +
          "        continue;" +
          "      }" +
          "      Archive a = ((" + JrAnnotationFinder.class.getName() + ") f).jrGetArchive();" +
          "      if (!(a instanceof CdiArchive)) {" +
          "        continue;" +
          "      }" +
          "      InputStream is = null;" +
          "      try {" +
          "        is = a.getBytecode(className);" +
          "      }" +
          "      catch (Exception e) {" +
          "        is = null;" +
          "      }" +
          "      if (is == null) {" +
          "        continue;" +
          "      }" +
          "      try {" +
          "        ((" + JrAnnotationFinder.class.getName() + ") f).jrReadClassDef(className, is);" +
          "        ((" + JrAnnotationFinder.class.getName() + ") f).jrLink();" +
          "        for (Iterator fcIt = ((CdiArchive) a).classesByUrl().values().iterator(); fcIt.hasNext(); ) {" +
          "          CdiArchive$FoundClasses fc = (CdiArchive$FoundClasses) fcIt.next();" +
          "          if (!fc.getClassNames().contains(className)) {" +
          "            fc.getClassNames().add(className);" +
          "          }" +
          "        }" +
          "        fedThisClass = true;" +
          "      }" +
          "      catch (Exception e) {" +
          "      }" +
          "    }" +
          "    if (fedThisClass) {" +
          "      fed++;"+
          "    }" +
          "  }" +
          "  if (fed > 0) {" +
          "    beanClassesPerBda = null;" +
          "  }" +
          "}", ct));

      // Merges the added or changed class names from all watchers, records them in pendingChanges
      // and feeds them, returning false without feeding when no watcher reports anything.
      ct.addMethod(CtMethod.make(
        "private boolean checkForChanges() {" +
        "  Set allChanges = new HashSet();" +
        "  for (Iterator it = watchers.entrySet().iterator(); it.hasNext(); ) {" +
        "    Map$Entry entry = (Map$Entry) it.next();" +
        "    URL url = (URL) entry.getKey();" +
        "    Watcher watcher = (Watcher) entry.getValue();" +
        "    Set changes = AMDDHelper.getClassesNames(watcher.getAddedOrChangedPaths());" +
        "    if (!changes.isEmpty()) {" +
        "      allChanges.addAll(changes);" +
        "    }" +
        "  }" +
        "  if (allChanges.isEmpty()) {" +
        "    return false;" +
        "  }" +
        "  pendingChanges.addAll(allChanges);" +
        "  jrFeedChanges(allChanges);" +
        "  return true;" +
        "}", ct));

      // The stop watch is stopped in finally so timing ends even if the check throws, and the null
      // guard covers a logger that hands back no stop watch.
      ct.addMethod(CtMethod.make(
        "private void updateBeanMetadata() {" +
        "  StopWatch sw = log.createStopWatch(\"AMDD#updateBeanMetadata\");" +
        "  try {" +
        "    synchronized (watchers) {" +
        "      checkForChanges();" +
        "    }" +
        "  } finally {" +
        "    if (sw != null) sw.stop();" +
        "  }" +
        "}", ct));
    } else {
      // Every watcher is polled and its names are added to pendingChanges, with |= noting whether
      // any watcher reported a change.
      ct.addMethod(CtMethod.make(
        "private boolean checkForChanges() {" +
        "  boolean hadChanges = false;" +
        "  for (Iterator it = watchers.entrySet().iterator(); it.hasNext(); ) {" +
        "    Map$Entry entry = (Map$Entry) it.next();" +
        "    URL url = (URL) entry.getKey();" +
        "    Watcher watcher = (Watcher) entry.getValue();" +
        "    Set changes = AMDDHelper.getClassesNames(watcher.getAddedOrChangedPaths());" +
        "    pendingChanges.addAll(changes);" +
        "    hadChanges |= !changes.isEmpty();" +
        "  }" +
        "  return hadChanges;" +
        "}", ct));

      // The reset is spliced into the source only when the field exists, since the generated
      // method must compile against this class.
      String resetBeanClassesPerBda =
        JavassistUtil.hasDeclaredField(ct, "beanClassesPerBda") ? "beanClassesPerBda = null;" : "";
      // The rebuild happens only when finder's class is exactly OwbAnnotationFinder, not a
      // subclass. The FoundClasses name lists are emptied before a new finder is built over the
      // same archive.
      ct.addMethod(CtMethod.make(
        "private void updateBeanMetadata() {" +
        "  StopWatch sw = log.createStopWatch(\"AMDD#updateBeanMetadata\");" +
        "  try {" +
        "    synchronized (watchers) {" +
        "      boolean changed = checkForChanges();" +
        "      if (changed && finder != null && OwbAnnotationFinder.class.equals(finder.getClass())) {" +
        "        for (Iterator it = archive.classesByUrl().values().iterator(); it.hasNext(); ) {" +
        "          CdiArchive$FoundClasses fc = (CdiArchive$FoundClasses) it.next();" +
        "          fc.getClassNames().clear();" +
        "        }" +
        "        finder = new OwbAnnotationFinder(archive);" + resetBeanClassesPerBda +
        "      }" +
        "    }" +
        "  } finally {" +
        "    if (sw != null) sw.stop();" +
        "  }" +
        "}", ct));
    }
  }
}
