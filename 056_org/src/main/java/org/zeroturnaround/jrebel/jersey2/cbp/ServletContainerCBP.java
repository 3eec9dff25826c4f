/*
 * Instruments the servlet container so that each call to service(URI, URI, HttpServletRequest,
 * HttpServletResponse) first asks Jersey2Util whether the configuration needs reloading. If it
 * does, reload runs inside the Jersey2 reload monitor. An added _reload flag can turn this off
 * permanently when the hk2 ServiceLocatorImpl class is in the pool and is the application's
 * service locator. reload(ResourceConfig) is also wrapped: it copies its argument during a
 * monitored reload and notifies container reload listeners before and after its body.
 */
package org.zeroturnaround.jrebel.jersey2.cbp;

import java.util.List;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;
import org.zeroturnaround.jrebel.jersey2.util.Jersey2Util;

public class ServletContainerCBP extends JavassistClassBytecodeProcessor {

	@Override
	public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
		cp.importPackage("java.util");
		cp.importPackage("org.glassfish.jersey.server");
		cp.importPackage("org.zeroturnaround.javarebel");
		cp.importPackage("org.zeroturnaround.javarebel.integration.util");
        cp.importPackage("org.zeroturnaround.jrebel.jersey2");

        CtMethod serviceMethod = ctClass.getDeclaredMethod("service", new CtClass[] {
        		cp.get("java.net.URI"),
        		cp.get("java.net.URI"),
        		cp.get("javax.servlet.http.HttpServletRequest"),
        		cp.get("javax.servlet.http.HttpServletResponse") });

        // The flag starts true, and only the prepended not-reloadable check sets it to false,
        // after which service never reloads again.
        ctClass.addField(CtField.make("private volatile boolean _reload = true;", ctClass));

        // The not-reloadable check comes first so that _reload is already false on the call that
        // would otherwise reload. The monitor exit sits in finally so that error suppression in
        // the component bag producer covers only this reload.
        serviceMethod.insertBefore(new StringBuilder()
        		.append(notReloadableCheck(cp))
                .append("if (")
                .append(Jersey2Util.class.getName())
                .append(".reloadRequired(getConfiguration()) && _reload) ")
                .append(" try {")
                .append("   MonitorUtil.enter(Jersey2Plugin.JR_JERSEY2_RELOAD_KEY);")
                .append("   reload();")
                .append(" } finally {")
                .append("   MonitorUtil.exit(Jersey2Plugin.JR_JERSEY2_RELOAD_KEY);")
                .append(" }")
                .toString());

        CtMethod reloadMethod = ctClass.getDeclaredMethod("reload", new CtClass[]{cp.get("org.glassfish.jersey.server.ResourceConfig")});
        addWebComponentChangeListenerLogic(cp, reloadMethod);
	}

	private void addWebComponentChangeListenerLogic(ClassPool cp, CtMethod reloadMethod) throws CannotCompileException, NotFoundException {
		// The code inserted before and after the body can share state only through this added
		// local.
		reloadMethod.addLocalVariable("jrListeners", cp.get(List.class.getName()));
		// During a monitored reload, $1 is replaced by a new ResourceConfig built from it before
		// the original body runs.
		reloadMethod.insertBefore(new StringBuilder()
				.append("boolean ret = false;")
				.append("if (MonitorUtil.isActive(Jersey2Plugin.JR_JERSEY2_RELOAD_KEY)) {")
				.append("  $1 = new ResourceConfig($1);")
				.append("}")
				.append("jrListeners = ").append(Jersey2Util.class.getName()).append(".onContainerReloading(webComponent.appHandler.getServiceLocator());")
				.append("if (ret) return;")
				.toString());

		// listeners collected before the reload are notified once it has finished
		reloadMethod.insertAfter(Jersey2Util.class.getName() + ".onContainerReloaded(jrListeners, webComponent.appHandler.getServiceLocator());");
	}

	private String notReloadableCheck(ClassPool cp) {
		String notReloadableCheck = "";
		// Returns an empty string when the hk2 implementation class is absent from the pool, so
		// nothing extra is prepended to service.
		if (cp.getOrNull("org.jvnet.hk2.internal.ServiceLocatorImpl") != null) {
			notReloadableCheck =
					"  if (_reload && org.jvnet.hk2.internal.ServiceLocatorImpl.class.isAssignableFrom(webComponent.appHandler.getServiceLocator().getClass())) {"
					+ "    LoggerFactory.getLogger(\"Jersey2\").info(\"Prevent reloading \" + $0 + \" (caused by not reloadable class: org.jvnet.hk2.internal.ServiceLocatorImpl)\"); "
					+ "    _reload = false;"
					+ "  }";
		}
		return notReloadableCheck;
	}
}
