/*
 * Rewrites postProcessBeanDefinitionRegistry, but only when the Spring plugin is enabled and
 * JrDefaultListableBeanFactory is on the class path. After registerBeansWithRegistry runs, the
 * component scanners and scanned-class manager from the unrefreshed context's bean factory are
 * carried into the registry that was passed in. XML scanners are rebuilt with a parser context
 * bound to the target registry through jrGetFreshParserContextWith, the same method BeanBuilderCBP
 * generates. A stub of it is first added to the pool's BeanBuilder so the injected source
 * compiles.
 */
package org.zeroturnaround.jrebel.grails4.cbp;

import org.springframework.beans.JrDefaultListableBeanFactory;
import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.ConfigurationFactory;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;

public class GrailsApplicationPostProcessorCBP extends CacheAwareJavassistClassBytecodeProcessor {

	private static final Logger log = LoggerFactory.getLogger("grails4");

	@Override
	public void process(ClassPool cp, ClassLoader cl, final CtClass ctClass) throws Exception {
		// Each guard leaves the class unmodified and only logs a warning, because the injected
		// source depends on the Jr Spring factory types.
		if (!ConfigurationFactory.getInstance().isPluginEnabled("spring_plugin")) {
			log.warn("GrailsApplicationPostProcessor requires Spring plugin, which is currently disabled");
			return;
		}
		if (!JavassistUtil.hasClass(cp, "org.springframework.beans.JrDefaultListableBeanFactory")) {
			log.warn("Grails 4 running without JRebel Spring plugin");
			return;
		}
		cp.importPackage("org.zeroturnaround.javarebel");
		cp.importPackage("org.zeroturnaround.javarebel.integration.spring.context.annotations");
		cp.importPackage("java.util");
		cp.importPackage("grails.spring.BeanBuilder");
		cp.importPackage("org.springframework.beans");
		cp.importPackage("org.springframework.beans.JrDefaultListableBeanFactory");
		cp.importPackage("org.springframework.beans.JrBeanReloader");
		cp.importPackage("org.springframework.beans.factory.support");
		cp.importPackage("org.springframework.beans.factory.xml");

		// This must come before instrument, since the edited body calls
		// jrGetFreshParserContextWith and Javassist resolves that call against BeanBuilder in this
		// pool.
		processDependencies(cp);

		CtMethod postProcessBeanDefinitionRegistry = ctClass.getDeclaredMethod("postProcessBeanDefinitionRegistry");
		postProcessBeanDefinitionRegistry.instrument(new ExprEditor() {
			public void edit(MethodCall m) throws CannotCompileException {
				if ("registerBeansWithRegistry".equals(m.getMethodName())) {
					// component scanners are copied only when both bean factories are JrDefaultListableBeanFactory
					StringBuilder sb = new StringBuilder();
					// $proceed($$) runs the original registerBeansWithRegistry call first, so the
					// scanners are copied only after the beans are registered.
					sb.append("$proceed($$);");
					// $0 is the object the call is made on and $1 the registry argument; if either
					// factory is not a Jr factory, only the original call runs.
					sb.append("if ($0.getUnrefreshedApplicationContext().getAutowireCapableBeanFactory() instanceof " + JrDefaultListableBeanFactory.class.getName()
							+ " && $1 instanceof " + JrDefaultListableBeanFactory.class.getName() + ") {");
					sb.append("  JrDefaultListableBeanFactory jrTempFactory = (JrDefaultListableBeanFactory) $0.getUnrefreshedApplicationContext().getAutowireCapableBeanFactory();");
					sb.append("  JrDefaultListableBeanFactory jrFactory = (JrDefaultListableBeanFactory) $1;");
					// A single BeanBuilder serves the whole loop, used only to get a parser
					// context bound to $1 for each XML scanner rather than reusing the scanner's
					// old context.
					sb.append("  BeanBuilder jrBB = new BeanBuilder(null, $0, grailsApplication.getClassLoader());");
					sb.append("  for (Iterator it = jrTempFactory.getBeanFactoryData().getComponentScanners().iterator(); it.hasNext(); ) {");
					sb.append("    JrComponentScanner scanner = (JrComponentScanner) it.next();");
					sb.append("    if (scanner instanceof ComponentScannerXml) {");
					sb.append("      ComponentScannerXml scannerXml = (ComponentScannerXml) scanner;");
					sb.append("      jrFactory.getBeanFactoryData().addComponentScanner(new ComponentScannerXml(scannerXml.getBeanDefinitionParser(), scannerXml.getElement(), jrBB.jrGetFreshParserContextWith($1)));");
					sb.append("    } else {");
					// Non-XML scanners are added as the same instances, not rebuilt.
					sb.append("      jrFactory.getBeanFactoryData().addComponentScanner(scanner);");
					sb.append("    }");
					sb.append("  }");
					// Passes the temporary factory's scanned-class manager to the target factory's
					// manager, so classes already scanned are kept.
					sb.append("  jrFactory.getBeanFactoryData().getScannedClassManager().addScannedClassManager(jrTempFactory.getBeanFactoryData().getScannedClassManager());");
					sb.append("}");
					m.replace(sb.toString());
				}
			}
		});
	}

	/**
	 * Gives the pool's BeanBuilder a stub of jrGetFreshParserContextWith that returns null, with
	 * the same signature BeanBuilderCBP generates, so the edited method can compile.
	 */
	private void processDependencies(ClassPool cp) throws NotFoundException, CannotCompileException {
		CtClass bbClass = cp.get("grails.spring.BeanBuilder");
		bbClass.addMethod(CtNewMethod.make("public ParserContext jrGetFreshParserContextWith(BeanDefinitionRegistry registry) {"
				+ "  return null;}", bbClass));
	}

	@Override
	protected CachingPolicy getCachingPolicy(ClassPool cp, ClassLoader cl) {
		// Cached results are keyed on JrDefaultListableBeanFactory, the same class whose presence
		// decides above whether anything is changed.
		return CachingPolicy.keyOnClasses(cp, new String[]{"org.springframework.beans.JrDefaultListableBeanFactory"});
	}

}
