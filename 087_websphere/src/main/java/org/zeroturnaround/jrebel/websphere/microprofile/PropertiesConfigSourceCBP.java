/*
 * Adds change tracking to a properties config source built from a URL. The URL constructor creates
 * a MonitoredResource only for file URLs, and `isJrConfigSource` reports whether one exists; the
 * patch in PollingDynamicConfigCBP reads that to turn polling on. Each `getProperties` call first
 * checks, subject to the throttler, whether the file changed, and if so merges the reloaded
 * properties into `properties` before the original body runs.
 */
package org.zeroturnaround.jrebel.websphere.microprofile;

import java.net.URL;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class PropertiesConfigSourceCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("java.net");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");
    cp.importPackage("org.zeroturnaround.javarebel.integration.monitor");
    cp.importPackage("org.zeroturnaround.javarebel.support");

    ctClass.addField(CtField.make("private static final Logger jrLogger = LoggerFactory.getLogger(\"WebSphere\");", ctClass));
    // One throttler per instance limits how often `getProperties` goes on to call `modified()` on
    // the resource.
    ctClass.addField(CtField.make("private final ReRunThrottler THROTTLER = new ReRunThrottler();", ctClass));
    ctClass.addField(CtField.make("private URL jrUrl = null;", ctClass));
    ctClass.addField(CtField.make("private MonitoredResource jrMonitoredResource = null;", ctClass));

    ctClass.addInterface(cp.get(JrConfigSource.class.getName()));
    // Returns true only when the URL constructor saw a file URL. For any other URL or constructor,
    // `jrMonitoredResource` stays null.
    ctClass.addMethod(CtNewMethod.make("public boolean isJrConfigSource() { return jrMonitoredResource != null; }", ctClass));

    // Only the single-URL constructor is patched, and `$1` is that URL.
    ctClass.getDeclaredConstructor(cp.get(new String[]{URL.class.getName()})).insertAfter(
            "if (ResourceUtils.isFileURL($1)) {"
            + "  jrUrl = $1;"
            + "  jrMonitoredResource = new MonitoredResource(ResourceUtil.asResource(jrUrl));"
            + "  jrLogger.info(\"Monitoring PropertiesConfigSource from {}\", $1);"
            + "}");
    // putAll merges the reloaded file into the existing map. A key deleted from the file therefore
    // keeps its old value, while changed and added keys take effect.
    ctClass.getDeclaredMethod("getProperties").insertBefore(
            "if (jrMonitoredResource != null && !THROTTLER.shouldThrottle() && jrMonitoredResource.modified()) {"
            + "  properties.putAll(loadProperties(jrUrl));"
            + "}");
  }
}
