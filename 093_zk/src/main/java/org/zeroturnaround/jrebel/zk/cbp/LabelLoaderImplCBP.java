/*
 * Adds change tracking to ZK's label loader. While loadLabels runs, each InputStreamDecorator
 * returned by LabelLocator2.locate has its loaded-resource list stored twice, under the locale
 * passed to locate and under __jrChildLocale. The plain inner stream is then passed on. Before
 * getSegmentedLabels serves a locale, it checks that locale's recorded resources and calls reset()
 * when one has been modified.
 */
package org.zeroturnaround.jrebel.zk.cbp;

import java.util.Locale;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.util.InputStreamDecorator;

/**
 * Records the resources labels are loaded from and resets the labels when any of them changes.
 */
public class LabelLoaderImplCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader loader, CtClass ctClass) throws Exception {
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.monitor");
    cp.importPackage("java.util");

    ctClass.addField(CtField.make("private static final Logger jrLogger = LoggerFactory.getLogger(\"ZK\");", ctClass));
    // Maps a locale to the list of MonitoredResource objects its labels came from; a HashMap
    // accepts a null locale as a key.
    ctClass.addField(CtField.make("private Map __jrMonitoredResources = new HashMap();", ctClass));
    // Set from loadLabels' first argument only when it is null on entry, and cleared on exit.
    ctClass.addField(CtField.make("private Locale __jrChildLocale = null;", ctClass));

    // The fields are added first, because source in both patches refers to them.
    patchLoadLabels(ctClass);
    patchGetSegmentedLabels(cp, ctClass);
  }

  private void patchGetSegmentedLabels(ClassPool cp, CtClass ctClass) throws CannotCompileException, NotFoundException {
    // Stops at the first modified resource, so reset() runs at most once per call; a locale with
    // no recorded list is skipped.
    ctClass.getDeclaredMethod("getSegmentedLabels", new CtClass[] { cp.get(Locale.class.getName()) })
      .insertBefore(
        "List _jrMonitored = (List) __jrMonitoredResources.get($1);" +
        "if (_jrMonitored != null) {" +
        "  for (Iterator it = _jrMonitored.iterator(); it.hasNext(); ) {" +
        "    MonitoredResource mr = (MonitoredResource) it.next();" +
        "    if (mr.modified()) {" +
        "      jrLogger.info(\"{} was modified, reloading labels!\", new Object[]{ mr });" +
        "      reset();" +
        "      break;" +
        "    }" +
        "  }" +
        "}"
      );
  }

  private void patchLoadLabels(CtClass ctClass) throws NotFoundException, CannotCompileException {
    CtMethod loadLabels = ctClass.getDeclaredMethod("loadLabels");
    // Example: a call with FR while the field is null records FR; if the field already holds a
    // locale, that locale is kept.
    loadLabels.insertBefore(
      "if (__jrChildLocale == null) {" +
      "  __jrChildLocale = $1;" +
      "}");
    // This runs on a normal return and also when loadLabels throws, so the locale never stays set
    // for the next call.
    loadLabels.insertAfter("__jrChildLocale = null;", true);
    loadLabels.instrument(new ExprEditor() {
      @Override
      public void edit(MethodCall m) throws CannotCompileException {
        if ("locate".equals(m.getMethodName())
          && "org.zkoss.util.resource.LabelLocator2".equals(m.getClassName())) {
          // $_ is locate's result. A decorator is unwrapped, and $r casts its inner stream back to
          // locate's return type so the loader reads the content. Other results pass through
          // unchanged.
          m.replace(
            "$_ = $proceed($$);" +
            "if ($_ instanceof " + InputStreamDecorator.class.getName() + ") {" +
            "  " + InputStreamDecorator.class.getName() + " is = (" + InputStreamDecorator.class.getName() + ") $_;" +
            "  jrLogger.info(\"Monitoring labels loaded from: {}\", new Object[]{ is.loadedResources });" +
            "  __jrMonitoredResources.put($1, is.loadedResources);" +
            "  __jrMonitoredResources.put(__jrChildLocale, is.loadedResources);" +
            "  $_ = ($r) is.inputStream;" +
            "}");
        }
      }
    });
  }
}
