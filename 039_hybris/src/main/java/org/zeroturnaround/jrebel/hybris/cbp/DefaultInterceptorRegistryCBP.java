/*
 * Rewrites DefaultInterceptorRegistry so that each instance registers in its constructor as a
 * Spring bean event listener. When a change event includes an InterceptorMapping class, the
 * instance sets mappingsLoaded to false so the mappings are loaded again. It also asks the event's
 * bean factory reloader to re-autowire the bean named defaultInterceptorRegistry.
 */
package org.zeroturnaround.jrebel.hybris.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.spring.beans.JrBeanEventListener;

/**
 * Clear mapping cache after <code>InterceptorMapping</code> classes change.
 */
public class DefaultInterceptorRegistryCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader classLoader, CtClass ctClass) throws Exception {

    cp.importPackage("java.util");
    cp.importPackage("org.springframework.beans");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.spring.beans");
    // This import lets the injected source name InterceptorMapping without its package.
    cp.importPackage("de.hybris.platform.servicelayer.interceptor.impl");

    ctClass.addField(CtField.make("private static final Logger jrLogger = LoggerFactory.getLogger(\"Hybris\");", ctClass));
    ctClass.addInterface(cp.get(JrBeanEventListener.class.getName()));
    CtConstructor[] c = ctClass.getDeclaredConstructors();
    for(int i=0; i<c.length; i++) {
      // Registration goes only into constructors that call super, so chained this(...)
      // constructors do not add the same listener twice.
      if(c[i].callsSuper()) {
        c[i].insertAfter(
            "{" +
            "  JrBeanReloader.addSpringBeanEventListener(this);" +
            "}"
        );
      }
    }

    // The injected method casts event.beanFactory to JrDefaultListableBeanFactory, so it expects
    // events from that factory type. It stops at the first InterceptorMapping subtype, so one
    // event requests at most one re-autowire.
    ctClass.addMethod(CtNewMethod.make(
        "public void beansMayHaveChanged(BeanChangeEvent event) {" +
        "  for (Iterator it = event.classes.iterator(); it.hasNext();) {" +
        "    Class c = (Class)it.next();" +
        "    if (InterceptorMapping.class.isAssignableFrom(c)) {" +
        "      jrLogger.info(\"refresh DefaultInterceptorRegistry because of {}\", c.getName());" +
        "      mappingsLoaded = false;" +
        "      JrDefaultListableBeanFactory beanFactory = (JrDefaultListableBeanFactory)event.beanFactory;" +
        "      beanFactory.getReloader().addNeedsAutowire(\"defaultInterceptorRegistry\");" +
        "      break;" +
        "    }" +
        "  }" +
        "}",
        ctClass
    ));
  }

}
