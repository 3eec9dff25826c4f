/*
 * Patches a normal-scoped interceptor handler so that its first context lookup in
 * getContextualInstance can refresh the bean through JrAbstractContext. When the class does not
 * declare a `bean` field, the patch goes further. It relaxes library classes with addStubs so the
 * generated snippets compile, then adds a reset method, then registers the handler as a dependency
 * from its constructors. Finally it reinjects injection points at the start of
 * getContextualInstance and invoke. Processing results are never cached.
 */
package org.zeroturnaround.jrebel.openwebbeans.cbp;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;

/**
 * <ul>
 * 	<li>Make NormalScopedBeanInterceptorHandler resettable</li>
 * 	<li>Hook up to {@link JrAbstractOwbBean} for injection point reinjection</li>
 * 	<li>Refresh bean before using it</li>
 *  <li>Add resettable interface for clearing the interceptor caches</li>
 * </ul>
 */
public class NormalScopedBeanInterceptorHandlerCBP extends CacheAwareJavassistClassBytecodeProcessor {

	@Override
	public void process(ClassPool cp, ClassLoader cl, final CtClass ctClass) throws Exception {
		// These imports let the snippets compiled below use OwbBean, MiscUtil, Logger and
		// LoggerFactory without package names.
		cp.importPackage("org.apache.webbeans.component");
		cp.importPackage("org.zeroturnaround.javarebel");
		cp.importPackage("org.zeroturnaround.javarebel.integration.util");
		cp.importPackage(JrAbstractContext.class.getName());

		// The logger field must exist before reset() is compiled, because the reset body calls
		// log.trace.
		ctClass.addField(CtField.make("private static final Logger log = LoggerFactory.getLogger(\"OpenWebBeans\");", ctClass));

		ctClass.getDeclaredMethod("getContextualInstance").instrument(
			new ExprEditor() {
				int count = 0;
				public void edit(MethodCall m) throws CannotCompileException {
					// count is incremented only after the name matches, so only the first `get`
					// call is rewritten and any later one keeps its behaviour. A JrAbstractContext
					// receiver is asked for jrRefreshAndGet with the handler's bean manager, and
					// any other context is called as before.
					if (m.getMethodName().equals("get") && count++ == 0) {
						m.replace(
							"if ($0 instanceof " + JrAbstractContext.class.getName() + ") {" +
							"  $_ = ((" + JrAbstractContext.class.getName() + ")$0).jrRefreshAndGet($1, getBeanManager());" +
							"} else {" +
							"  $_ = $proceed($$);" + 
							"}");
					}
				}
			}
		);

		// From here on, everything applies only to handler classes that do not declare `bean`
		// themselves.
		if(JavassistUtil.hasDeclaredField(ctClass, "bean")) {
			return;
		}
		addStubs(cp);
		implementResettable(cp, ctClass);

		for(CtConstructor c : ctClass.getConstructors()) {
			// Only constructors that call a superclass constructor get the hook, so a constructor
			// delegating to this(...) does not register the handler twice. A first argument that
			// is not a JrAbstractOwbBean makes the cast throw ClassCastException during
			// construction.
			if (c.callsSuper()) {
				c.insertAfter("((" + JrAbstractOwbBean.class.getName() + ")$1).addDependency($0);");
			}
		}

		ctClass.getDeclaredMethod("getContextualInstance")
				.insertBefore("if (bean instanceof " + JrAbstractOwbBean.class.getName() + ") { " +
						" ((" + JrAbstractOwbBean.class.getName() + ")bean).reinjectInjectionPoints();}");
		try {
			// Reinjection also runs ahead of the original body on each proxied invoke call.
			ctClass.getDeclaredMethod(
					"invoke", cp.get(new String[] { Object.class.getName(), Method.class.getName(), Object[].class.getName() }))
					.insertBefore("if (bean instanceof " + JrAbstractOwbBean.class.getName() + ") { " +
							" ((" + JrAbstractOwbBean.class.getName() + ")bean).reinjectInjectionPoints();}");
		}
		catch(NotFoundException e) {
			// no invoke method in this version, nothing to patch
		}
	}

	/**
	 * Builds reset() from what the class can see. interceptedMethodMap is cleared whenever it is
	 * non-null. cachedInterceptedMethods is cleared and decoratorDelegateHandler is set to null
	 * only when visible, so one body compiles across handler variants. The trace message names the
	 * bean by the identity string of its return type for an OwbBean, and by toString otherwise.
	 */
	private void implementResettable(ClassPool cp, final CtClass ctClass) throws NotFoundException, CannotCompileException {
		String resetBody = 
				"String beanDesc = bean instanceof OwbBean " +
				"  ? MiscUtil.identityToString(((OwbBean) bean).getReturnType()) " +
				"  : bean.toString();" +	
				"log.trace(\"Resetting Interceptors for {}\", beanDesc);" +
				"if (interceptedMethodMap != null) " +
				"  interceptedMethodMap.clear();";
		
		if(JavassistUtil.isFieldVisible(ctClass, "cachedInterceptedMethods")) {
			resetBody += "cachedInterceptedMethods.clear();";
		}
		if(JavassistUtil.isFieldVisible(ctClass, "decoratorDelegateHandler")) {
			resetBody += "decoratorDelegateHandler = null;";
		}
		
		ctClass.addInterface(cp.get(JrResettable.class.getName()));
		ctClass.addMethod(CtNewMethod.make("public void reset() {" + resetBody + "}", ctClass));
	}
	
	/**
	 * Makes decoratorDelegateHandler public on InterceptorHandler and gives its nested MethodMap
	 * an empty clear(). A missing class or field only skips its own step.
	 */
	private void addStubs(ClassPool cp) throws CannotCompileException {
		try {
			cp.get("org.apache.webbeans.intercept.InterceptorHandler")
				.getDeclaredField("decoratorDelegateHandler")
				.setModifiers(Modifier.PUBLIC);
		} catch(NotFoundException e){}
		
		try {
			CtClass methodMap = cp.get("org.apache.webbeans.intercept.InterceptorHandler$MethodMap");
			methodMap.addMethod(CtMethod.make("public void clear() { }", methodMap));
		} catch(NotFoundException e){}
	}
	
	@Override
	protected CachingPolicy getCachingPolicy(ClassPool cp, ClassLoader cl) {
		// Returns NEVER whatever the pool or loader.
		return CachingPolicy.NEVER;
	}
}
