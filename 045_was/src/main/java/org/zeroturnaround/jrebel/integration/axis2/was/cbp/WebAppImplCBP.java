/*
 * Patches a class at load time so it implements JrWebApp and offers a jrReScanAnnotations method.
 * If populateJavaNameSpace makes a nested populateJavaNameSpace call, the patch records the
 * method's first argument and merges earlier injection targets into each new result.
 * jrReScanAnnotations then replays that method with the recorded argument. Otherwise only an empty
 * jrReScanAnnotations is added.
 */
package org.zeroturnaround.jrebel.integration.axis2.was.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;
import org.zeroturnaround.jrebel.integration.axis2.was.contracts.JrWebApp;

public class WebAppImplCBP extends CacheAwareJavassistClassBytecodeProcessor {

    public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
        implemetnsWas7ReScan(cp, cl, ctClass);
    }

    public void implemetnsWas7ReScan(ClassPool cp, final ClassLoader cl, CtClass ctClass) throws Exception {

        ctClass.addInterface(cp.getCtClass(JrWebApp.class.getName()));
        // Returning when jrReScanAnnotations already exists stops a second pass from adding the
        // fields and methods again.
        if (JavassistUtil.hasDeclaredMethod(ctClass, "jrReScanAnnotations")) return;

        // A one-element array lets the anonymous ExprEditor set the flag, since captured locals
        // must be effectively final.
        final boolean[] found = new boolean[]{false};

        // Check whether populateJavaNameSpace delegates to a nested populateJavaNameSpace call
        ctClass.getDeclaredMethod("populateJavaNameSpace").instrument(new ExprEditor() {
            public void edit(MethodCall m) throws CannotCompileException {
                if ("populateJavaNameSpace".equals(m.getMethodName())) {
                    found[0] = true;
                }
            }});

        // Without the nested call, an empty jrReScanAnnotations is still added so the JrWebApp
        // method exists.
        if (!found[0]) {
            LoggerFactory.getLogger("WebSphere-Axis2").info("skip WebAppImpl we have was 8");
            ctClass.addMethod(CtNewMethod.make("public void jrReScanAnnotations() {}", ctClass));
            return;
        }

        cp.importPackage("java.util");
        cp.importPackage("java.lang.ref");
        ctClass.addField(CtField.make("private WeakReference jrAnnotations = null;", ctClass));
        ctClass.addField(CtField.make("private com.ibm.ws.wscontainer.DeployedModule jrModule = null;", ctClass));
        // Keeps the first argument so a later rescan can repeat the same call.
        ctClass.getDeclaredMethod("populateJavaNameSpace").insertBefore("jrModule = $1;");
        ctClass.getDeclaredMethod("populateJavaNameSpace").instrument(new ExprEditor() {
            public void edit(MethodCall m) throws CannotCompileException {
                if ("populateJavaNameSpace".equals(m.getMethodName())) {
                    // On the first call jrAnnotations is null and nothing is merged. Later calls
                    // copy the previous map's entries, if it is still reachable, into the new
                    // injection targets before weakly referencing that map.
                    m.replace("$_ = $proceed($$);" +
                                    "Map m = null;" +
                                    "if (jrAnnotations != null)  m = (Map)jrAnnotations.get();" +
                                    "if (m != null) {  m.putAll($_.getInjectionTargets());}" +
                                    "jrAnnotations = new WeakReference($_.getInjectionTargets());");
                }
            }});

        // Does nothing until populateJavaNameSpace has run once and set jrModule.
        ctClass.addMethod(CtNewMethod.make("public void jrReScanAnnotations() {" +
                "  if (jrModule != null)" +
                "    populateJavaNameSpace(jrModule);" +
                "}", ctClass));
    }

}
