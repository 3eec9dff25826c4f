/*
 * Makes the interceptor manager hand out one cached chain instance per descriptor and bean method,
 * and tells that instance to refresh itself on every later request. getAroundInvokeChain is first
 * copied unchanged to __getAroundInvokeChain, and jrGetAroundInvokeChain exposes that copy so a
 * chain can rebuild itself without hitting the cache. After an original build, a result that is a
 * JrAroundInvokeChainImpl for a reloadable declaring class is stored in jrChainMap. Before a
 * build, a stored chain gets prepareUpdate and is returned, and the original body is skipped.
 */
package org.zeroturnaround.jrebel.glassfish.weld;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.jrebel.core.glassfish.weld.JrAroundInvokeChainImpl;
import org.zeroturnaround.jrebel.core.glassfish.weld.JrInterceptorManager;

/**
 * Adds support for reloading interceptors.
 */
public class InterceptorManagerCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("com.sun.enterprise.deployment");
    cp.importPackage("java.lang.reflect");
    cp.importPackage("java.util");
    cp.importPackage("java.util.concurrent");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");
    cp.importPackage(ctClass.getPackageName());
    cp.importPackage(JrAroundInvokeChainImpl.class.getName());

    ctClass.addField(CtField.make("private static Logger jrLog = LoggerFactory.getLogger(\"GlassFish\");", ctClass));
    // Keyed by the string from jrGetChainDescriptor. Neither key nor value is ever null here:
    // valueOf yields text for nulls, and the instanceof check rejects a null result.
    ctClass.addField(CtField.make("private final Map jrChainMap = new ConcurrentHashMap();", ctClass));
    ctClass.addInterface(cp.get(JrInterceptorManager.class.getName()));

    // hook on getAroundInvokeChain in order to capture the result
    CtMethod method = ctClass.getDeclaredMethod("getAroundInvokeChain");
    // The copy must be taken before insertAfter and insertBefore edit the method. Otherwise the
    // copy would carry the cache lookup, and jrGetAroundInvokeChain would return the cached chain
    // instead of a freshly built one.
    CtMethod originalMethod = CtNewMethod.copy(method, "__getAroundInvokeChain", ctClass, null);
    ctClass.addMethod(originalMethod);
    
    ctClass.addMethod(CtMethod.make(
        "public Object jrGetAroundInvokeChain(Object mDesc, Object beanMethod) {"
            + "  return __getAroundInvokeChain((MethodDescriptor) mDesc, (Method) beanMethod);"
            + "}", ctClass
        )
    );

    // Example: a descriptor printing as foo() and a method printing as public void A.foo() give
    // the key "foo() / public void A.foo()". A null on either side becomes "null" rather than
    // throwing.
    ctClass.addMethod(CtNewMethod.make(
        "private String jrGetChainDescriptor(MethodDescriptor mDesc, Method beanMethod) {" +
            "  return String.valueOf(mDesc) + \" / \" + String.valueOf(beanMethod);" +
            "}"
        , ctClass)); // intentionally using String.valueOf() for NPE free concat

    // $_ is the returned chain, $1 and $2 are the descriptor and bean method, and $0 is the
    // manager. Chains for classes the reloader does not treat as reloadable are not stored, so
    // each request rebuilds them.
    method.insertAfter(
        "if ($_ instanceof JrAroundInvokeChainImpl && ReloaderFactory.getInstance().isReloadableClass($2.getDeclaringClass())) {" +
            "  String chainDesc = jrGetChainDescriptor($1, $2);" +
            "  jrLog.trace(\"Storing '\" + chainDesc + \"' in \" + MiscUtil.identityToString($0));" +
            "  jrChainMap.put(chainDesc, $_);" +
            "}");
    // The return type's name is spliced into the source below to declare and cast jrChain, so the
    // snippet compiles against whatever chain type the method declares.
    String interceptorChain = method.getReturnType().getName();
    String get =
        // read the stored chain out of the map
        "String chainDesc = jrGetChainDescriptor($1, $2);" +
            interceptorChain + " jrChain = (" + interceptorChain + ") jrChainMap.get(chainDesc);" +
            "if (jrChain instanceof JrAroundInvokeChainImpl) {" +
            // ask the chain to get up-to-date
            "  jrLog.trace(\"existing jrChain: \" + chainDesc + \" found in \" + MiscUtil.identityToString($0));" +
            "  ((JrAroundInvokeChainImpl) jrChain).prepareUpdate(this, $1, $2);" +
            "  return jrChain;" +
            "}" +
            "jrLog.info(\"Creating new chain from '\" + chainDesc + \"' to store in \" + MiscUtil.identityToString($0));";

    // On a cache hit this prologue returns the stored chain after prepareUpdate, so the original
    // body never runs for that key. On a miss it only logs and lets the original build proceed.
    method.insertBefore(get);
  }
}
