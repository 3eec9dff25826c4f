/*
 * Instruments an archive that aggregates several class path URLs. While the archive is built, the
 * class list for a URL with class path sources becomes an UpdatingArrayList, which files each
 * class under the directory that actually holds it and records the original URL in rebelURLToOrig;
 * jrGetSourceURL maps back through that table. Archives for directories or source-mapped URLs are
 * gathered into rescanArchives, and iterator returns these while the rescan monitor is active.
 */
package org.zeroturnaround.jrebel.openwebbeans.openejb;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.bundled.javassist.expr.NewExpr;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.RebelSource;
import org.zeroturnaround.javarebel.RebelXmlIntegrationFactory;
import org.zeroturnaround.javarebel.StopWatch;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;
import org.zeroturnaround.javarebel.integration.util.ResourceUtil;

public class WebappAggregatedArchiveCBP extends CacheAwareJavassistClassBytecodeProcessor {
  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("java.net");
    cp.importPackage("java.util");
    cp.importPackage("java.io");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");
    cp.importPackage("org.zeroturnaround.javarebel.support");
    cp.importPackage("org.apache.xbean.finder.archive");

    // rebelURLToOrig maps a source directory URL to the URL it was remapped from.
    // tempRescanArchives collects rescannable archives during the scan and is set to null once
    // rescanArchives has been built from it.
    ctClass.addField(CtField.make("private final Map rebelURLToOrig = new HashMap();", ctClass));
    ctClass.addField(CtField.make("private Archive rescanArchives;", ctClass));
    ctClass.addField(CtField.make("private ArrayList tempRescanArchives = new ArrayList();", ctClass));
    CtMethod doScan = JavassistUtil.getDeclaredMethod(ctClass, "doScan");
    if (doScan != null) {
      doScan.instrument(createUpdatingArrayListExprEditor());
      doScan.insertAfter("rescanArchives = new CompositeArchive(tempRescanArchives);" +
        "tempRescanArchives = null;"
      );
    } else {
      // Without doScan, the scanning happens in constructors. Only constructors that call super
      // are edited, so each construction runs the inserted code once even when a constructor
      // delegates through this(...).
      for (CtConstructor c : ctClass.getDeclaredConstructors()) {
        if (c.callsSuper()) {
          c.instrument(createUpdatingArrayListExprEditor());
          c.insertAfter("rescanArchives = new CompositeArchive(tempRescanArchives);" +
            "tempRescanArchives = null;"
          );
        }
      }
    }
    CtMethod iterator = ctClass.getDeclaredMethod("iterator");
    // When the monitor is inactive or no rescan archive was built, iteration covers the whole
    // aggregate as before.
    iterator.insertBefore("if (MonitorUtil.isActive(\"xbean-AnnotationFinder-rescan\") && rescanArchives != null) {" +
      "  return rescanArchives.iterator();" +
      "}"
    );

    ctClass.addInterface(cp.get(JrWebappAggregatedArchive.class.getName()));
    // Returns the original URL for a remapped directory URL, or the given URL unchanged when it is
    // not a key.
    ctClass.addMethod(CtNewMethod.make("public URL jrGetSourceURL(URL u) {" +
      "  URL result = (URL) rebelURLToOrig.get(u);" +
      "  if (result == null)" +
      "    result = u;" +
      "  return result;" +
      "}",
      ctClass));
  }

  private ExprEditor createUpdatingArrayListExprEditor() {
    return new ExprEditor() {
      // Counts ArrayList creations in the single method or constructor this editor instruments;
      // each call of this factory starts again from zero.
      int count = 0;

      @Override
      public void edit(NewExpr e) throws CannotCompileException {
        if (ArrayList.class.getName().equals(e.getClassName())) {
          // only the second ArrayList creation is replaced
          if (count == 1) {
            // url and map are variables of the instrumented code. make returns null when url has
            // no class path sources, and the original ArrayList is then created instead.
            e.replace("ArrayList list = " + UpdatingArrayList.class.getName() + ".make(url, map, rebelURLToOrig);" +
              "if (list != null) {" +
              "  $_ = list;" +
              "}" +
              "else {" +
              "  $_ = $proceed($$);" +
              "}"
            );
          }
          count++;
        }
      }

      @Override
      public void edit(MethodCall m) throws CannotCompileException {
        if (m.getMethodName().equals("put")) {
          // Runs after each put call, where $1 is the key URL. The archive built for that URL is
          // added to tempRescanArchives if the URL is a directory on disk or has class path
          // sources. A URL that cannot be turned into a file is not treated as a directory.
          m.replace("$_ = $proceed($$);" +
            "File f = null;" +
            "try {" +
            "  f = ResourceUtil.getFileFromURL((URL)$1);" +
            "} catch (Exception ignore) { }" +
            "if (f != null && f.isDirectory()" +
            " || RebelXmlIntegrationFactory.getInstance().getRebelClassPathSources((URL)$1) != null) {" +
            "  tempRescanArchives.add(archive);" +
            "  LoggerFactory.getLogger(\"OpenWebBeans\").info(\"Added rescannable archive on URL {}\", $1);" +
            "} else {" +
            "  LoggerFactory.getLogger(\"OpenWebBeans\").trace(\"Not rescannable archive on URL {}\", $1);" +
            "}");
          }
      }
    };
  }


  @SuppressWarnings("UnusedDeclaration")
  public static final class UpdatingArrayList extends ArrayList<String> {
    private static final Logger log = LoggerFactory.getLogger("OpenWebBeans");
    private static final long serialVersionUID = 1L;
    private final URL sourceURL;
    private final Map<URL, List<String>> map;
    private final Map<URL, URL> rebelURLToOrig;
    private final RebelSource[] sources;

    private UpdatingArrayList(URL url, Map<URL, List<String>> map, Map<URL, URL> rebelURLToOrig, RebelSource[] sources) {
      this.sourceURL = url;
      this.map = map;
      this.rebelURLToOrig = rebelURLToOrig;
      this.sources = sources;
    }

    public static UpdatingArrayList make(URL url, Map<URL, List<String>> map, Map<URL, URL> rebelURLToOrig) {
      RebelSource[] sources = RebelXmlIntegrationFactory.getInstance().getRebelClassPathSources(url);
      if (sources == null) {
        return null;
      } else {
        return new UpdatingArrayList(url, map, rebelURLToOrig, sources);
      }
    }

    @Override
    public boolean add(String klass) {
      StopWatch sw = log.createStopWatch("WebappAggregatedArchive-remap");
      try {
        // For example, com.example.Foo becomes com/example/Foo.class. The first source directory
        // that accepts that path and contains the file takes the class, unless that directory's
        // URL has the same path as this list's URL, in which case the search continues.
        String path = klass.replace('.', '/') + ".class";
        for (int i = 0; i < sources.length; i++) {
          if (sources[i].acceptPath(path) && new File(sources[i].getDir(), path).exists()) {
            URL u = ResourceUtil.makeURL(sources[i].getDir());
            if (u.getPath().equals(sourceURL.getPath())) {
              continue;
            }
            List<String> klasses = map.get(u);
            // The first class filed under a new directory creates that directory's list and
            // records its original URL.
            if (klasses == null) {
              klasses = new ArrayList<String>();
              map.put(u, klasses);
              rebelURLToOrig.put(u, sourceURL);
            }
            return klasses.add(klass);
          }
        }
      } catch (Exception e) {
        log.error("Checking rebel path failed with: " + e, e);
      } finally {
        sw.stop();
      }
      // Reached when no other directory takes the class or the lookup throws; the class then stays
      // in this URL's own list.
      return super.add(klass);
    }

    @Override
    public boolean equals(Object obj) {
      // Equal only to another UpdatingArrayList with the same elements and the same source URL;
      // hashCode combines the same two parts.
      if (super.equals(obj) && obj != null && getClass() == obj.getClass()) {
        UpdatingArrayList o = (UpdatingArrayList )obj;
        return sourceURL.equals(o.sourceURL);
      }
      return false;
    }

    @Override
    public int hashCode() {
      return super.hashCode() ^ sourceURL.hashCode();
    }

  }

}
