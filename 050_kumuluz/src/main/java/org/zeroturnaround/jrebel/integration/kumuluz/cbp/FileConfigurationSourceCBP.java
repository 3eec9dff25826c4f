/*
 * Turns Kumuluz's FileConfigurationSource into a source that reloads itself. The processor adds
 * the JrFileConfigurationSource interface, a jrReloader field and a jrReinit method. It rewrites
 * init and loadProperties so that opening the configuration file successfully creates a reloader
 * for that file. It also makes every declared get* method ask the reloader to reload first. As a
 * result, an edited file takes effect on the next getter call, which clears the parsed state and
 * runs init(null) again.
 */
package org.zeroturnaround.jrebel.integration.kumuluz.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;
import org.zeroturnaround.jrebel.integration.kumuluz.FileConfigurationSourceReloader;
import org.zeroturnaround.jrebel.integration.kumuluz.JrFileConfigurationSource;

public class FileConfigurationSourceCBP extends CacheAwareJavassistClassBytecodeProcessor {

    @Override
    public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
        // The imports let the injected source strings refer to LogDeferrer and the reloader by
        // their simple names.
        cp.importPackage("com.kumuluz.ee.logs.LogDeferrer");
        cp.importPackage(FileConfigurationSourceReloader.class.getName());

        ctClass.addInterface(cp.get(JrFileConfigurationSource.class.getName()));
        ctClass.addField(CtField.make("private FileConfigurationSourceReloader jrReloader;", ctClass));

        // Which reset to use depends on whether a yamlConfigs field exists. If it does, the
        // yamlConfigs and properties collections are cleared in place. If not, config and
        // properties are set to null before init rebuilds them.
        boolean kumuluz41 = JavassistUtil.hasDeclaredField(ctClass, "yamlConfigs");
        ctClass.addMethod(CtNewMethod.make("public void jrReinit() {" +
                (kumuluz41 ? "  yamlConfigs.clear();  properties.clear();" :
                            "  config = null;  properties = null;") +
                "  logDeferrer = new LogDeferrer();" +
                "  init(null);" +
                "}", ctClass));

        ExprEditor reloaderCreator = new ExprEditor() {
            public void edit(MethodCall m) throws CannotCompileException {
                // A non-null stream means the file was found. Its URL is then fetched from the
                // same loader ($0), and getReloader returns null for non-file URLs, which leaves
                // jrReloader null.
                if ("getResourceAsStream".equals(m.getMethodName())) {
                    m.replace("{" +
                            "  $_ = $proceed($$);" +
                            "  if ($_ != null) {" +
                            "    jrReloader = FileConfigurationSourceReloader.getReloader(this, $0.getResource($1));" +
                            "  }" +
                            "}");
                } else if ("newInputStream".equals(m.getMethodName())) {
                    // In the path-based branch the Path argument ($1) is converted to a File, so
                    // any opened path gets a reloader without a file-URL check.
                    m.replace("{" +
                            "  $_ = $proceed($$);" +
                            "  if ($_ != null) {" +
                            "    jrReloader = FileConfigurationSourceReloader.getReloader(this, $1.toFile());" +
                            "  }" +
                            "}");
                }
            }
        };

        CtMethod init = ctClass.getDeclaredMethod("init");
        init.instrument(reloaderCreator);

        ctClass.getDeclaredMethod("loadProperties").instrument(reloaderCreator);

        for (CtMethod m : ctClass.getDeclaredMethods()) {
            // The name-prefix match hooks every declared getter, including private ones. The check
            // is inserted before the getter body, so the getter reads the reloaded values.
            if (m.getName().startsWith("get")) {
                m.insertBefore("{" +
                        "  if (jrReloader != null) {" +
                        "    jrReloader.reloadIfNeeded();" +
                        "  }" +
                        "}");
            }
        }
    }
}
