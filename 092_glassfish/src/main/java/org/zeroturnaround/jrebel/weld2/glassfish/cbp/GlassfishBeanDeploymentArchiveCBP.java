/*
 * Rewrites the GlassFish bean deployment archive class with Javassist so that it can be rescanned
 * and re-populated after class or beans.xml changes. process stops early on archives without
 * isCDIAnnotatedClass. Otherwise it adds a transient helper field that every piece of injected
 * code shares; the helper holds the archive, its URI, the EJBs, the Weld bootstrap, the seen class
 * names and the beans.xml state. Constructors record and wrap the archive and start monitoring.
 * populate, parseBeansXML, getBeansXml and getBeansXMLFileURL are patched to reuse the helper's
 * bootstrap and to do less work during a reload request. The added JrBeanDeploymentArchive methods
 * later re-run populate and report changes against the state the constructor recorded.
 */
package org.zeroturnaround.jrebel.weld2.glassfish.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.FieldAccess;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;
import org.zeroturnaround.jrebel.core.weld.JrBeanDeploymentArchive;
import org.zeroturnaround.jrebel.weld2.glassfish.GlassfishBeanDeploymentArchiveHelper;
import org.zeroturnaround.jrebel.weld2.glassfish.JrGlassFishEjbDescriptorImpl;

/**
 * Each patch below compiles Java source strings against the target class, so any field or method
 * they name must exist in that class or in the imported packages, or compilation throws
 * CannotCompileException.
 */
public class GlassfishBeanDeploymentArchiveCBP extends CacheAwareJavassistClassBytecodeProcessor {

  // logger expression used inside the injected code
  private static final String JR_LOG = "LoggerFactory.getLogger(\"Weld2\")";

  /**
   * The helper field must be added before any method that uses jrHelper is compiled, which is why
   * the field comes first.
   */
  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // the Weld 1 BeanDeploymentArchiveImpl has no isCDIAnnotatedClass method
    if (!JavassistUtil.hasDeclaredMethod(ctClass, "isCDIAnnotatedClass")) {
      // Returning here leaves the class untouched, so none of the later getDeclaredMethod lookups
      // can fail with NotFoundException on the other archive layout.
      LoggerFactory.getLogger("Weld2").info("Weld 2 BeanDeploymentArchiveImpl Skip: we have weld 1");
      return;
    }

    // Javassist resolves the simple names in the injected source, such as Set, HashSet and URL,
    // only against packages imported into this ClassPool.
    cp.importPackage("java.net");
    cp.importPackage("java.util");
    cp.importPackage("com.sun.enterprise.deployment");
    cp.importPackage("org.glassfish.api.deployment.archive");

    cp.importPackage("org.jboss.weld");
    cp.importPackage("org.jboss.weld.bootstrap");
    cp.importPackage("org.jboss.weld.bootstrap.spi");

    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");
    cp.importPackage("org.zeroturnaround.javarebel.integration.monitor");
    cp.importPackage("org.zeroturnaround.javarebel.support");

    cp.importPackage("org.zeroturnaround.jrebel.weld2.helper");
    cp.importPackage("org.zeroturnaround.jrebel.core.weld");
    cp.importPackage("org.zeroturnaround.jrebel.core.weld.glassfish");
    // TODO: refactor these 2 to be above ^
    cp.importPackage(GlassfishBeanDeploymentArchiveHelper.class.getName());
    // importPackage also accepts a fully qualified class name, which makes that single class
    // usable by its simple name.
    cp.importPackage(JrGlassFishEjbDescriptorImpl.class.getName());

    // --- field

    ctClass.addField(CtField.make("private transient " +
      GlassfishBeanDeploymentArchiveHelper.class.getSimpleName() +
      " jrHelper = new " +
      GlassfishBeanDeploymentArchiveHelper.class.getSimpleName() + "();", ctClass));

    // --- methods

    ctClass.addMethod(CtNewMethod.make("private Set jrGetEjbClassNames() {" +
      "  Set ejbClassNames = new HashSet();" +
      "  for (Iterator it = ejbDescImpls.iterator(); it.hasNext(); ) {" +
      "    JrGlassFishEjbDescriptorImpl descriptor = (JrGlassFishEjbDescriptorImpl) it.next();" +
      "    ejbClassNames.add(descriptor.jrGetEjbClassName());" +
      "  }" +
      "  return ejbClassNames;" +
      "}", ctClass));

    // Collects Class objects where jrGetEjbClassNames collects names; getChanges adds them to the
    // class set it compares. Every element of ejbDescImpls must be a JrGlassFishEjbDescriptorImpl,
    // or the cast throws ClassCastException.
    ctClass.addMethod(CtNewMethod.make("private Set jrGetEjbClasses() {" +
      "  Set ejbClasses = new HashSet();" +
      "  for (Iterator it = ejbDescImpls.iterator(); it.hasNext(); ) {" +
      "    JrGlassFishEjbDescriptorImpl descriptor = (JrGlassFishEjbDescriptorImpl) it.next();" +
      "    ejbClasses.add(descriptor.jrGetEjbClass());" +
      "  }" +
      "  return ejbClasses;" +
      "}", ctClass));

    // constructors taking another BDA copy its helper and archive, those taking a ReadableArchive get it wrapped
    for (CtConstructor c : ctClass.getConstructors()) {
      // Only constructors that call super() are patched, so a constructor that delegates through
      // this(...) does not run the injected code twice.
      if (c.callsSuper()) {
        // The copy is inserted after the body, so the helper and archive taken from getOriginal()
        // overwrite anything the body assigned.
        if (c.getSignature().startsWith("(Lorg/glassfish/weld/BeanDeploymentArchiveImpl;")) {
          c.insertAfter("jrHelper = getOriginal().jrHelper;"
            + "archive = getOriginal().archive;");
        }
        else if (c.getSignature().startsWith("(Lorg/glassfish/api/deployment/archive/ReadableArchive;")) {
          // for now lets just wrap the archive always, should not be much slower, should it?
          c.insertBeforeBody("{"
            + "  if ($1 instanceof ReadableArchive) {"
            + "    jrHelper.setArchiveURI($1.getURI());"
            + "    $1 = (ReadableArchive) GlassfishUtil.wrapIfManaged($1, jrHelper.getArchiveURI(), ("
            + JrBeanDeploymentArchive.class.getName()
            + ") this);"
            // we could even try to monitor here, because the BDA is still null
            + "    jrHelper.setArchive($1);"
            + "  }"
            + "}");

          // Runs after insertBeforeBody and rewrites only the archive writes in the constructor.
          c.instrument(new ExprEditor() {

            public void edit(FieldAccess f) throws CannotCompileException {
              // In a FieldAccess replacement $1 is the value being stored, so a null store is
              // dropped and the field keeps its current value.
              if (f.isWriter() && ("archive".equals(f.getFieldName()))) {
                f.replace("{"
                  + "  if ($1 != null) {" // allowed to be null
                  + "    $_ = $proceed($$);"
                  + "  }"
                  + "}");
              }
            }
          });

          // $2 is the constructor's second argument, the EJB collection. Seen class names start as
          // bean classes plus module classes plus EJB class names, which gives getChanges a
          // baseline for telling new classes from known ones. The beans.xml recorded here becomes
          // the previous one for the first getChanges call. getBeansXml is called before populate
          // has run, which is why that method fetches the bootstrap itself.
          c.insertAfter("{"
            + "  jrHelper.setEjbs($2);"
            + "  Set allClasses = new HashSet();"
            + "  allClasses.addAll(beanClasses);"
            + "  allClasses.addAll(moduleClasses);"
            + "  WebAppBeanDeploymentArchiveUtil.collectClassNames(allClasses, jrHelper.getSeenClassNames());"
            + "  jrHelper.getSeenClassNames().addAll(jrGetEjbClassNames());"
            + "  jrHelper.setPreviousBeansXml(getBeansXml());"
            + "  if (jrHelper.getPreviousBeansXml() == null"
            + "      || jrHelper.getPreviousBeansXml().getBeanDiscoveryMode() != org.jboss.weld.bootstrap.spi.BeanDiscoveryMode.NONE) {"
            // don't monitor BDAs when bean discovery is disabled
            + "    GlassfishUtil.monitorArchive(jrHelper.getArchiveURI(), ("
            + JrBeanDeploymentArchive.class.getName()
            + ") this);"
            + "  }"
            + "}");
        }
      }
    }

    // when we are populating the BDA see if we want to use the old value instead
    ctClass.getDeclaredMethod("populate").instrument(new ExprEditor() {

      // The flag lives in the editor object for this one instrument pass, so only the first
      // parseBeansXML call in populate gets the caching replacement.
      boolean first = true;

      public void edit(MethodCall m) throws CannotCompileException {
        // While the weld-beforeRequest monitor is active, checks against WEB-INF/lib report false,
        // so populate does not build library archives a second time on a reload.
        if ("exists".equals(m.getMethodName())) {
          m.replace(""
            + "if (org.glassfish.weld.connector.WeldUtils.WEB_INF_LIB.equals($1)"
            + "  && MonitorUtil.isActive(\"weld-beforeRequest\")) {"
            + JR_LOG + ".trace(\"SKIP processing JAR's in WEB-INF/lib on reloads, the BDAs exists already\");"
            + "  $_ = false;"
            + "} else {"
            + "  $_ = $proceed($$);"
            + "}");
        } else if (first && "parseBeansXML".equals(m.getMethodName())) {
          // just initialize once, because when run on request also the populate method
          // wont be called so we can use the static monitor, but make sure sure invalidated beans.xmls are checked
          first = false;
          // On the first call the resource is null, so the file is parsed and its URL is stored as
          // a MonitoredResource. On a later reload with an unmodified file neither branch parses,
          // and the stored result is returned. Outside a reload request it always parses again and
          // replaces the monitored resource.
          m.replace(""
            + "if (jrHelper.getPopulateResource() == null"
            + " || !MonitorUtil.isActive(\"weld-beforeRequest\")) {"
            + "  jrHelper.setLastPopulateBeansXml($proceed($$));"
            + "  jrHelper.setPopulateResource(new MonitoredResource(ResourceUtil.asResource(getBeansXMLFileURL($1, $2))));"
            + "} else if (jrHelper.getPopulateResource().modified()){"
            + "  jrHelper.setLastPopulateBeansXml($proceed($$));"
            + "}"
            + "$_ = jrHelper.getLastPopulateBeansXml();");
        } else if ("entries".equals(m.getMethodName()) && "()Ljava/util/Enumeration;".equals(m.getSignature())) {
          // During a reload, the no-argument entries() call on the archive lists only
          // WEB-INF/classes, which narrows the scan to application classes.
          m.replace(""
            + "if (MonitorUtil.isActive(\"weld-beforeRequest\")) { "
            + "  $_ = $0.entries(org.glassfish.weld.connector.WeldUtils.WEB_INF_CLASSES);"
            + JR_LOG + ".trace(\"this.archive.entries() replaced with this.archive.entries(WEB_INF_CLASSES)\");"
            + "} else { "
            + "  $_ = $proceed($$);"
            + "}");
        } else if ("entries".equals(m.getMethodName()) && "(Ljava/lang/String;)Ljava/util/Enumeration;".equals(m.getSignature())) {
          // sliced, not needed to cache, do it within the transparent mode
          m.replace(""
            + "MonitorUtil.enter(\"weld2-ArchiveProxyHandler-transparent\");"
            + "try {"
            + "  $_ = $proceed($$);"
            + "} finally {"
            + "  MonitorUtil.exit(\"weld2-ArchiveProxyHandler-transparent\");"
            + "}");
        }
      }
    });

    // implement JrBeanDeploymentArchive interface
    implementJrBeanDeploymentArchive(cp, ctClass);
    // patchParseBeansXML replaces the whole body of parseBeansXML. The populate edit above only
    // wraps calls to it, so both changes apply.
    patchPopulateMethod(ctClass);
    patchParseBeansXML(ctClass);
    patchGetBeansXmlMethod(ctClass);
    patchGetBeansXMLFileURLMethod(ctClass);

    // this is where the entry ends up
    CtMethod method = ctClass.getDeclaredMethod("addBeansXMLURL");
    // beansXmlURLs is checked before the add runs, so monitors are created only the first time a
    // URL appears; the list is updated either way.
    method.instrument(new ExprEditor() {

      public void edit(MethodCall m) throws CannotCompileException {
        if ("add".equals(m.getMethodName())) {
          // the original add() is always executed
          m.replace(""
            + "{ "
            + "  if (!this.beansXmlURLs.contains($1)) {"
            + "    " + JR_LOG + ".trace(\"Creating monitored resources: {}@{}\", this.getClass().getName(), Integer.toHexString(hashCode()));"
            + "    jrHelper.getBeansXmlMonitor().createMonitoredResources((URL)$1);"
            + "  }"
            + "  $_ = $proceed($$); "
            + "}");
        }
      }
    });

    // couldn't get the addBeansXMLURL check to work out
    method = ctClass.getDeclaredMethod("handleEntry");
    // Only contains calls made on this.beansXmlURLs that return false count, and only when the
    // file exists on disk. The original result is kept in $_, so handleEntry's own logic is
    // unchanged.
    method.instrument(new ExprEditor() {

      public void edit(MethodCall m) throws CannotCompileException {
        if ("contains".equals(m.getMethodName())) {
          m.replace(""
            + "{ "
            + "  $_ = $proceed($$);"
            + "  if (!$_ && $0 == this.beansXmlURLs && ResourceUtils.getFile((URL)$1).exists()) {"
            + "    " + JR_LOG + ".trace(\"Creating monitored resources: {}@{}\", this.getClass().getName(), Integer.toHexString(hashCode()));"
            + "    jrHelper.getBeansXmlMonitor().createMonitoredResources((URL)$1);"
            + "  }"
            + "}");
        }
      }
    });

  }

  /**
   * A non-null URL from resolveToUrl returns early; otherwise the original lookup runs with the
   * same arguments.
   */
  private void patchGetBeansXMLFileURLMethod(CtClass ctClass) throws NotFoundException, CannotCompileException {
    // add before the method
    ctClass.getDeclaredMethod("getBeansXMLFileURL").insertBefore("{"
        + "  URL url = GlassfishUtil.resolveToUrl($1, $2);"
        + "  if (url != null) {"
        + "    return url;"
        + "  }"
        + "}");
  }

  /**
   * Every populate call is bracketed by StreamCloserUtil begin and end, so sub-archives opened
   * inside it are registered within one set.
   */
  private void patchPopulateMethod(CtClass ctClass) throws NotFoundException, CannotCompileException {
    CtMethod method = ctClass.getDeclaredMethod("populate");

    // The bootstrap is fetched from the deployment context only while the helper has none, so
    // later calls reuse the first value.
    method.insertBefore("StreamCloserUtil.beginSet();"
        + "if (jrHelper.getWeldBootstrap() == null) {"
        + "  WeldBootstrap bootstrap = (WeldBootstrap) this.context.getTransientAppMetaData(   "
        + " org.glassfish.weld.WeldDeployer.WELD_BOOTSTRAP, WeldBootstrap.class);"
        + "  jrHelper.setWeldBootstrap(bootstrap);"
        + "}");

    method.instrument(new ExprEditor() {

          public void edit(MethodCall m) throws CannotCompileException {
            if (m.getMethodName().equals("parse")) {
              // When no bootstrap was found, a warning is logged and the original parse call runs,
              // so populate still works.
              m.replace("if (jrHelper.getWeldBootstrap() == null) {"
                  + JR_LOG + ".warn(\"NB! this._bootstrap == null. This is very strange.\");"
                  + "  $_ = $proceed($$);"
                  + "} else {"
                  + "  $_ = jrHelper.getWeldBootstrap().parse($$);" // has caching
                  + "}");
            } else if (m.getMethodName().equals("getSubArchive")) {
              // A sub-archive is registered for closing only when it is non-null.
              m.replace("$_ = $proceed($$);"
                  + "if ($_ != null) {"
                  + "  StreamCloserUtil.setToClose($_);"
                  + "}"); // could be empty if excluded
            }
          }
        }
    );

    // Passing true inserts endSet as a finally block, so it also runs when populate throws, and
    // each beginSet is matched.
    method.insertAfter("StreamCloserUtil.endSet();", true);
  }

  private void patchParseBeansXML(CtClass ctClass) throws NotFoundException, CannotCompileException {
    String methodName = "parseBeansXML";//for the moment there is only WebInf, but in the future we might need another cases

    CtMethod method = ctClass.getDeclaredMethod(methodName);
    // The original body is discarded. $$ forwards both arguments to getBeansXMLFileURL, and the
    // helper's bootstrap must already be set, which populate's prologue ensures before its body
    // runs.
    method.setBody("{ return jrHelper.getWeldBootstrap().parse(getBeansXMLFileURL($$)); }");
        // XXX: needs caching here
  }

  private void patchGetBeansXmlMethod(CtClass ctClass) throws NotFoundException, CannotCompileException {
    String methodName = "getBeansXml";//for the moment there is only WebInf, but in the future we might need another cases

    CtMethod method = ctClass.getDeclaredMethod(methodName);
    // getBeansXml can run before populate, for example from the constructor's insertAfter code, so
    // it fetches the bootstrap on its own.
    method.insertBefore("if (jrHelper.getWeldBootstrap() == null) {"
        + "  WeldBootstrap bootstrap = (WeldBootstrap) this.context.getTransientAppMetaData("
        + "org.glassfish.weld.WeldDeployer.WELD_BOOTSTRAP, WeldBootstrap.class);"
        + "  jrHelper.setWeldBootstrap(bootstrap);"
        + "}");
    // XXX! change to populate??
    ExprEditor parseWithHelperBootstrap = new ExprEditor() {
          public void edit(MethodCall m) throws CannotCompileException {
            if (m.getMethodName().equals("parse")) {
              m.replace("if (jrHelper.getWeldBootstrap() == null) {"
                  + JR_LOG + ".warn(\"NB! this._bootstrap == null. This is very strange.\");"
                  + "  $_ = $proceed($$);"
                  + "} else {"
                  + "  $_ = jrHelper.getWeldBootstrap().parse($$);" // has caching
                  + "}");
            }
          }
        };
    // The same editor rewrites parse calls in parseBeansXmlURLs when that method exists; the null
    // check below covers archive classes without it.
    method.instrument(parseWithHelperBootstrap);

    CtMethod parseBeansXmlURLs = JavassistUtil.getDeclaredMethod(ctClass, "parseBeansXmlURLs");
    if (parseBeansXmlURLs != null) {
      parseBeansXmlURLs.instrument(parseWithHelperBootstrap);
    }
  }

  private void implementJrBeanDeploymentArchive(ClassPool cp, CtClass ctClass)
      throws NotFoundException, CannotCompileException {
    ctClass.addInterface(cp.get(JrBeanDeploymentArchive.class.getName()));

    // This getter and the ones below forward to objects held by the shared helper.
    ctClass.addMethod(CtNewMethod.make("public BdaClasspathManager getBdaClasspathManager() {"
        + "  return jrHelper.getBdaClasspathManager();"
        + "}", ctClass));

    ctClass.addMethod(CtNewMethod.make("public void rescanFinished() {"
        + "  jrHelper.getBdaClasspathManager().reset();"
        + "}", ctClass));

    // True only once an archive URI has been recorded, which happens in the ReadableArchive
    // constructor or by copying from getOriginal(); the null check on jrHelper guards the case
    // where the field itself is unset.
    ctClass.addMethod(CtNewMethod.make("public boolean jrIsRescannable() { "
        + "   return jrHelper != null && jrHelper.getArchiveURI() != null;"
        + "}", ctClass));

    ctClass.addMethod(CtNewMethod.make("public boolean isRescanNeeded() {"
        + "  return jrHelper.getBdaClasspathManager().isRescanNeeded();"
        + "}", ctClass));

    ctClass.addMethod(CtNewMethod.make("public BeansXmlMonitor jrGetBeansXmlMonitor() {"
        + "  return jrHelper.getBeansXmlMonitor();"
        + "}", ctClass));

    String populateEjbs = "populate(jrHelper.getEjbs());";

    // populate(ReadableArchive, Collection) is preferred. Caches are cleared only if Archive
    // declares clearCaches, the archive is closed in finally, and any exception is logged rather
    // than thrown, so one failed re-populate does not abort the rescan.
    if (JavassistUtil.hasDeclaredMethod(cp, ctClass, "populate", new String[] {
        "org.glassfish.api.deployment.archive.ReadableArchive", "java.util.Collection" })) {
      String clearCaches = "";
      if (JavassistUtil.hasDeclaredMethod(cp, "org.glassfish.api.deployment.archive.Archive", "clearCaches")) {
        clearCaches = ("  ((ReadableArchive) jrHelper.getArchive()).clearCaches();");
      }
      populateEjbs = new StringBuilder()
        .append("try {")
        .append("  try {")
        .append(clearCaches)
        .append("  populate((ReadableArchive) jrHelper.getArchive(), jrHelper.getEjbs());")
        .append("  } finally {")
        .append("  ((ReadableArchive) jrHelper.getArchive()).close();")
        .append("  }")
        .append("} catch (Exception e) {")
        .append("  ")
        .append(JR_LOG)
        .append(".warn(\"re-populate failed with: {}\", e, e);")
        .append("}").toString();
    } else if (JavassistUtil.hasDeclaredMethod(cp, ctClass, "populate", new String[] {
        "java.util.Collection", "com.sun.enterprise.deployment.Application" })) {
      // For the populate(Collection, Application) variant, the Application comes from the module
      // metadata of the deployment context.
      populateEjbs = "populate(jrHelper.getEjbs(), (Application) context.getModuleMetaData(Application.class));";
    }

    // The final modifiers are removed before jrRescan is compiled, because jrRescan assigns
    // de-duplicated copies to these fields.
    JavassistUtil.removeFinalModifer(ctClass, "beanClasses");
    JavassistUtil.removeFinalModifer(ctClass, "moduleClasses");
    JavassistUtil.removeFinalModifer(ctClass, "beansXmlURLs");
    JavassistUtil.removeFinalModifer(ctClass, "beanDeploymentArchives");

    // Does nothing until an archive URI is known. cdiAnnotatedClassNames is set to null before
    // populating again, and duplicates added by the repeated populate are then removed.
    ctClass.addMethod(CtNewMethod.make("public void jrRescan() {"
        + "  if (jrHelper.getArchiveURI() != null) {"
        + "    cdiAnnotatedClassNames = null;"
        + "    " + populateEjbs
        + "    populateEJBsForThisBDA(jrHelper.getEjbs());"
        // remove duplicates at the moment
        + "    beanClasses = GlassfishUtil.removeDuplicates(beanClasses);"
        + "    moduleClasses = GlassfishUtil.removeDuplicates(moduleClasses);"
        + "    beansXmlURLs = GlassfishUtil.removeDuplicates(beansXmlURLs);"
        + "    GlassfishUtil.removeDuplicateBDAs(beanDeploymentArchives);"
        + "  }"
        + "}", ctClass));

    // The beansXml field is nulled only where the class declares it. getChanges re-reads beans.xml
    // only when the monitor reports a change. It compares all bean, module and EJB classes with
    // the seen names and the current beans.xml with the previous one, then stores the current
    // beans.xml as the baseline for the next call.
    String clearBeansXmlCache = "";
    if (JavassistUtil.hasDeclaredField(ctClass, "beansXml")) {
      clearBeansXmlCache = "this.beansXml = null;";
    }

    // DOUBLE CHECK: the Weld implementing this this might need to return only changes
    // in beans.xml and not attribute changes??
    ctClass.addMethod(CtNewMethod.make("public BeanDeploymentArchiveChanges getChanges() {"
        + "   BeansXml beansXml = jrHelper.getPreviousBeansXml();"
        + "  if (jrHelper.getBeansXmlMonitor().isBeansXmlChangedForRescan()) {"
        + "    " + clearBeansXmlCache
        + "    beansXml = getBeansXml();"
        + "  }"
        + "  Set allClasses = new HashSet();"
        + "  allClasses.addAll(beanClasses);"
        + "  allClasses.addAll(moduleClasses);"
        + "  allClasses.addAll(jrGetEjbClasses());"
        + "  BeanDeploymentArchiveChanges changes = BeanDeploymentArchiveChangedClassFinder.getChanges(this,"
        + "      allClasses,"
        + "      jrHelper.getSeenClassNames(),"
        + "      WebAppBeanDeploymentArchiveUtil.toJrBeansXml(beansXml),"
        + "      WebAppBeanDeploymentArchiveUtil.toJrBeansXml(jrHelper.getPreviousBeansXml()));"
        // NB: we have created dummy watchers on all files, this should not count as always changes
        // in the case the previous beans.xml was SHARED (inited on the second rebuild)
        + "  jrHelper.setPreviousBeansXml(beansXml);"
        + "  return changes;"
        + "}", ctClass));

    // TODO: there's a problem with equals() in case we switch the BeanDeploymentArchive, get rid of the id fields
    CtMethod hashCode = JavassistUtil.getDeclaredMethod(ctClass, "hashCode");
    if (hashCode != null) {
      // The hash now depends on id alone, so it stays the same when jrRescan replaces the
      // collection fields.
      hashCode.setBody("return this.id.hashCode();");
    }

  }

}
