/*
 * Rewrites Payara's ConfigProviderResolverImpl so each PropertiesConfigSource it builds learns the
 * URL its properties were loaded from. getConfig opens a thread-local identity map for the
 * duration of one resolution. getPropertiesFromFile records each new Properties against the URL
 * whose stream it opens. getDefaultSources then looks up the constructor's first argument in that
 * map and passes the URL to jrInitialize. The steps depend on getPropertiesFromFile and
 * getDefaultSources both running inside getConfig on the same thread. Outside that window the map
 * is null and nothing is recorded.
 */
package org.zeroturnaround.jrebel.integration.payara.micro.cbp;

import java.net.URL;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Properties;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.bundled.javassist.expr.NewExpr;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;
import org.zeroturnaround.jrebel.integration.payara.micro.JrPropertiesConfigSource;

public class ConfigProviderResolverImplCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // Classes without getPropertiesFromFile are left unchanged, so the later lookups of that
    // method cannot fail on them.
    if (!JavassistUtil.hasDeclaredMethod(ctClass, "getPropertiesFromFile")) {
      return;
    }

    cp.importPackage(IdentityHashMap.class.getName());
    cp.importPackage(Map.class.getName());
    cp.importPackage(URL.class.getName());
    cp.importPackage(JrPropertiesConfigSource.class.getName());

    // A static ThreadLocal keeps resolutions on different threads from sharing or clearing each
    // other's maps.
    ctClass.addField(CtField.make("private final static ThreadLocal jrPropertiesToUrlMap = new ThreadLocal();", ctClass));

    // initialize ThreadLocal until config is resolved
    final CtMethod getConfig = ctClass.getDeclaredMethod("getConfig", cp.get(new String[]{"org.glassfish.internal.data.ApplicationInfo"}));
    // IdentityHashMap keys by object identity, because Properties equality compares contents and
    // two empty Properties objects would otherwise collide.
    getConfig.insertBefore("jrPropertiesToUrlMap.set(new IdentityHashMap());");
    // The second argument makes this run as a finally block, so the map is cleared even when
    // getConfig throws.
    getConfig.insertAfter("jrPropertiesToUrlMap.set(null);", true);

    // capture Properties and URL in getPropertiesFromFile()
    final CtMethod getPropertiesFromFile = ctClass.getDeclaredMethod("getPropertiesFromFile");
    // The added locals hold the thread's map and the latest Properties created in this call.
    getPropertiesFromFile.addLocalVariable("jrPropertiesToUrl", cp.get(Map.class.getName()));
    getPropertiesFromFile.addLocalVariable("jrProperties", cp.get(Properties.class.getName()));
    getPropertiesFromFile.insertBefore("{" +
        "  jrPropertiesToUrl = (Map) jrPropertiesToUrlMap.get();" +
        "  jrProperties = null;" +
        "}"
    );
    getPropertiesFromFile.instrument(new ExprEditor() {
      @Override
      public void edit(NewExpr e) throws CannotCompileException {
        // Each new Properties replaces the tracked one, so the URL opened next is paired with the
        // most recently created Properties.
        if (Properties.class.getName().equals(e.getClassName())) {
          e.replace("{" +
              "  $_ = $proceed($$);" +
              "  jrProperties = $_;" +
              "}"
          );
        }
      }

      @Override
      public void edit(MethodCall m) throws CannotCompileException {
        // $0 is the object openStream is called on, the URL, which is stored against the tracked
        // Properties.
        if ("openStream".equals(m.getMethodName())) {
          m.replace("{" +
              "  $_ = $proceed($$);" +
              "  if (jrPropertiesToUrl != null) {" +
              "    jrPropertiesToUrl.put(jrProperties, $0);" +
              "  }" +
              "}"
          );
        }
      }
    });

    // pass captured URL to newly constructed PropertiesConfigSource instance
    final CtMethod getDefaultSources = ctClass.getDeclaredMethod("getDefaultSources",
        cp.get(new String[]{String.class.getName(), String.class.getName()}));
    getDefaultSources.instrument(new ExprEditor() {
      @Override
      public void edit(NewExpr e) throws CannotCompileException {
        // The map is keyed by the Properties passed as the first constructor argument ($1). A
        // Properties never recorded gives a null URL to jrInitialize.
        if ("fish.payara.nucleus.microprofile.config.source.PropertiesConfigSource".equals(e.getClassName())) {
          e.replace("{" +
              "  $_ = $proceed($$);" +
              "  Map jrPropertiesToUrl = (Map) jrPropertiesToUrlMap.get();" +
              "  if (jrPropertiesToUrl != null) {" +
              "    ((JrPropertiesConfigSource) $_).jrInitialize((URL) jrPropertiesToUrl.get($1));" +
              "  }" +
              "}"
          );
        }
      }
    });
  }

}
