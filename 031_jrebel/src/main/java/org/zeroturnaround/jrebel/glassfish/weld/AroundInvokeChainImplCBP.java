/*
 * Rewrites the interceptor chain class so that a chain instance already in use can swap in a
 * freshly built interceptor list. The added prepareUpdate stores the manager, method descriptor
 * and bean method, then raises jrNeedsReload. The prologue inserted into invokeNext clears that
 * flag and asks the stored manager for a new chain through jrGetAroundInvokeChain, then copies
 * that chain's interceptors and size into this instance. A failure is logged and the old
 * interceptors are kept. prepareUpdate must run before a reload can happen, because invokeNext
 * reads the stored references only after it wins the flag.
 */
package org.zeroturnaround.jrebel.glassfish.weld;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.jrebel.core.glassfish.weld.JrAroundInvokeChainImpl;
import org.zeroturnaround.jrebel.core.glassfish.weld.JrInterceptorManager;

/**
 * Adds support for reloading interceptors.
 */
public class AroundInvokeChainImplCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // These imports let the source strings below compile short names such as Logger,
    // AtomicBoolean, AroundInvokeChainImpl and JrInterceptorManager.
    cp.importPackage("java.util");
    cp.importPackage("java.util.concurrent.atomic");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage(ctClass.getPackageName());
    cp.importPackage(JrInterceptorManager.class.getName());
    
    ctClass.addField(CtField.make("private static final Logger jrLog = LoggerFactory.getLogger(\"GlassFish\");", ctClass));
    // compareAndSet(true, false) in invokeNext lets only one caller per prepareUpdate perform the
    // reload, even when several invocations of the chain run concurrently.
    ctClass.addField(CtField.make("private final AtomicBoolean jrNeedsReload = new AtomicBoolean();", ctClass));
    // These three fields stay null until the first prepareUpdate, and the flag keeps invokeNext
    // from reading them before then.
    ctClass.addField(CtField.make("private JrInterceptorManager jrManager;", ctClass));
    ctClass.addField(CtField.make("private Object jrmDesc;", ctClass));
    ctClass.addField(CtField.make("private Object jrBeanMethod;", ctClass));
    // Lets the manager's hook call prepareUpdate through the interface, with no reflection on the
    // instrumented class.
    ctClass.addInterface(cp.get(JrAroundInvokeChainImpl.class.getName()));
    
    // The flag is set after the three fields, so a thread whose compareAndSet sees true also sees
    // the new references, because the atomic write publishes the earlier writes.
    ctClass.addMethod(CtMethod.make(
        "public void prepareUpdate(JrInterceptorManager manager, Object mDesc, Object beanMethod) {"+
        "  this.jrManager = manager;"+
        "  this.jrmDesc = mDesc;"+
        "  this.jrBeanMethod = beanMethod;"+
        "  jrNeedsReload.set(true);" +
        "}"
    , ctClass));

    // try to pull new interceptor references on every method start
    ctClass.getDeclaredMethod("invokeNext").insertBefore(
        "if (jrNeedsReload.compareAndSet(true, false)) {"+
        "  try {"+
        "    jrLog.info(\"Initiating interceptor InvokeChain reload for '{}'\", jrBeanMethod);"+
        "    Object chain = jrManager.jrGetAroundInvokeChain(jrmDesc, jrBeanMethod);"+
        "    if (chain instanceof AroundInvokeChainImpl) {"+
        "      AroundInvokeChainImpl other = (AroundInvokeChainImpl) chain;"+
        "      this.interceptors = other.interceptors;"+
        "      this.size = other.size;"+
        "    }"+
        "  }"+
        "  catch (Exception e) {"+
        "    jrLog.error(\"Unable to reload InvokeChain for \" + jrBeanMethod, e);" +
        "  }"+
        "}");
  }

}
