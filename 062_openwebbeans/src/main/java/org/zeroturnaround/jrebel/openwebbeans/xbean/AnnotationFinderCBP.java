/*
 * Rewrites the xbean AnnotationFinder class with Javassist as it loads, so that
 * AnnotationFinderHelper can reach the finder's internal maps and its scan and link steps through
 * the JrAnnotationFinder interface. Each finder gets its own helper. The constructor is wrapped so
 * that the thread-local set of archives iterated during construction starts empty and is then
 * handed to that helper. After a rescan, getAnnotatedClassNames and getAnnotationInfos are
 * post-processed so that they report only the beans the rescan found. When OpenEJB is present,
 * constructor bytecode reads are also made tolerant of missing classes during an OpenEJB reload.
 */
package org.zeroturnaround.jrebel.openwebbeans.xbean;

import org.apache.xbean.finder.archive.Archive;
import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.jrebel.openwebbeans.OpenWebBeansReloader;
import org.zeroturnaround.jrebel.openwebbeans.openejb.OpenEjbDetector;
import org.zeroturnaround.jrebel.openwebbeans.openejb.OpenEjbReloader;

public class AnnotationFinderCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // These imports let the source strings compiled below use short names such as Map,
    // InputStream, AnnotationFinder and AnnotationFinderHelper.
    cp.importPackage("java.util");
    cp.importPackage("java.io");
    cp.importPackage("org.apache.xbean.finder");
    cp.importPackage("org.apache.xbean.finder.archive");
    cp.importPackage("org.zeroturnaround.jrebel.openwebbeans");
    cp.importPackage("org.zeroturnaround.jrebel.openwebbeans.xbean");

    ctClass.addInterface(cp.get(JrAnnotationFinder.class.getName()));
    // The helper holds a reference back to this finder, and the code inserted into the constructor
    // further down reads this field.
    ctClass.addField(CtField.make("private final AnnotationFinderHelper annotationFinderHelper = new AnnotationFinderHelper(this);", ctClass));
    ctClass.addMethod(CtNewMethod.make("public AnnotationFinderHelper getAnnotationFinderHelper() {"
        + "  return this.annotationFinderHelper;"
        + "}", ctClass));

    // The jrGet* accessors expose the finder's own classInfos, annotated and originalInfos fields
    // so the helper can read and clear them. Compiling fails if the class lacks any of these
    // fields.
    ctClass.addMethod(CtNewMethod.make("public Map jrGetClassInfos() {"
        + "  return this.classInfos;"
        + "}", ctClass));

    ctClass.addMethod(CtNewMethod.make("public Map jrGetAnnotated() {"
        + "  return this.annotated;"
        + "}", ctClass));

    ctClass.addMethod(CtNewMethod.make("public Map jrGetOriginalInfos() {"
      + "  return this.originalInfos;"
      + "}", ctClass));

    // If readClassDef(String, InputStream) does not compile against this class, the fallback
    // delegates to the one-argument readClassDef(InputStream) and ignores className.
    try {
      ctClass.addMethod(CtNewMethod.make("public void jrReadClassDef(String className, InputStream in) throws IOException {"
          + "  readClassDef(className, in);"
          + "}", ctClass));
    }
    catch (CannotCompileException e) {
      ctClass.addMethod(CtNewMethod.make("public void jrReadClassDef(String className, InputStream in) throws IOException {"
          + "  readClassDef(in);"
          + "}", ctClass));
    }

    // The helper calls jrLink after a rescan to rebuild the finder's linked data.
    ctClass.addMethod(CtNewMethod.make("public AnnotationFinder jrLink() {"
      + "  return link();"
      + "}", ctClass));

    ctClass.addMethod(CtNewMethod.make("public Archive jrGetArchive() {"
          + "  return getArchive();"
          + "}", ctClass));

    CtConstructor constructor;

    // The (Archive, boolean) constructor is preferred, and the (Archive) constructor is used only
    // when it is absent.
    try {
      constructor = ctClass.getDeclaredConstructor(cp.get(new String[] { Archive.class.getName(), boolean.class.getName() }));
    }
    catch (NotFoundException e) {
      constructor = ctClass.getDeclaredConstructor(cp.get(new String[] { Archive.class.getName() }));
    }

    // Archives add themselves to the thread-local set when iterated. Clearing the set before the
    // body and reading it afterwards gives the helper exactly the archives this constructor
    // walked.
    constructor.insertBefore(JRebelArchive.class.getName() + ".resetArchiveCreated();");
    constructor.insertAfter("annotationFinderHelper.setArchivesCreated(" + JRebelArchive.class.getName() + ".getArchivesCreated());");

    // If the last rescan found new beans, the result is replaced by only their names. Otherwise
    // the names recorded by the helper's first clearState are appended to the normal result.
    ctClass.getDeclaredMethod("getAnnotatedClassNames").insertAfter(
        "if (annotationFinderHelper.getNewBeans() != null) { "
      + " $_ = new ArrayList(annotationFinderHelper.getNewBeans()); "
      + "} else { "
      + " $_.addAll(annotationFinderHelper.getOriginalInfoNames());"
      + "}");

    // This filter applies only while OpenWebBeansReloader reports a reload and new beans exist. It
    // keeps ClassInfo entries whose name is in the new-bean set. For example, with new beans {C},
    // infos for A and C reduce to C. Entries that are not ClassInfo are dropped.
    ctClass.getDeclaredMethod("getAnnotationInfos").insertAfter(
        "if (annotationFinderHelper.getNewBeans() != null && $_ != null && " + OpenWebBeansReloader.class.getName() + ".isReloading()) { "
        + " List result = new ArrayList();"
        + " for (Iterator it = $_.iterator(); it.hasNext();) {"
        + "   Object o = it.next();"
        + "   if (o instanceof org.apache.xbean.finder.AnnotationFinder.ClassInfo) {"
        + "     org.apache.xbean.finder.AnnotationFinder.ClassInfo classInfo = (org.apache.xbean.finder.AnnotationFinder.ClassInfo) o;"
        + "     if (annotationFinderHelper.getNewBeans().contains(classInfo.getName())) {"
        + "       result.add(classInfo);"
        + "     }"
        + "   }"
        + " }"
        + "$_ = result;"
        + "}");

    // This private static wrapper turns an IOException from Archive.Entry.getBytecode into a null
    // return.
    ctClass.addMethod(CtNewMethod.make("private static java.io.InputStream getBytecode(org.apache.xbean.finder.archive.Archive$Entry entry) {" +
        "  try {" +
        "    return entry.getBytecode();" +
        "  }" +
        "  catch (java.io.IOException e) {" +
        "    return null;" +
        "  }" +
        "}", ctClass));

    // With OpenEJB present, any getBytecode call inside the constructor goes through the
    // null-returning wrapper while OpenEjbReloader is reloading. Any readClassDef call there is
    // skipped when its first argument is null, so an unreadable entry does not abort construction.
    if (OpenEjbDetector.hasOpenEjb()) {
      constructor.instrument(new ExprEditor() {
        public void edit(MethodCall m) throws CannotCompileException {
          if ("getBytecode".equals(m.getMethodName())) {
            m.replace(
                "if (" + OpenEjbReloader.class.getName() + ".isReloading()) { "
                + " $_ = getBytecode($0);"
                + "}"
                + "else { "
                + " $_ = $proceed($$);"
                + "}"
            );
          }
          else if ("readClassDef".equals(m.getMethodName())) {
            m.replace(
                "if ($1 != null) "
                + " $proceed($$);"
            );
          }
        }
      });
    }
  }

  /**
   * The generated bytecode differs depending on whether OpenEJB is present, so cached results are
   * keyed on that flag.
   */
  protected CachingPolicy getCachingPolicy(ClassPool cp, ClassLoader cl) {
    return CachingPolicy.keyOnFlags(OpenEjbDetector.hasOpenEjb());
  }
}
