/*
 * Rewrites the Restlet ServerServlet class with Javassist so the servlet reloads its Restlet
 * application when watched classes change. The servlet is made a ClassEventListener whose
 * onClassEvent stops the application, calls a hook method added empty to org.restlet.Application,
 * and starts it again, all while holding the servlet's lock and inside RestletUtil's
 * enterReload/exitReload. getApplication is instrumented to record the previous application and to
 * register the servlet as a weak listener whenever a new, non-null application appears.
 */
package org.zeroturnaround.jrebel.restlet.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.ClassEventListener;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;
import org.zeroturnaround.jrebel.restlet.RestletUtil;

/**
 * Handles {@link org.restlet.ext.servlet.ServerServlet}
 */
public class ServerServletCBP extends JavassistClassBytecodeProcessor {
	/**
	 * Name of the injected field holding the application seen on entry to getApplication, compared
	 * afterwards to detect a new instance.
	 */
	public static final String PREV_APPLICATION_VAR = "___ZtPrevApplication___"; 

	@Override
	public void process(ClassPool cp, ClassLoader cl, CtClass cc) throws Exception {
		// These imports let the source strings below name classes such as LoggerFactory,
		// ReloaderFactory and WeakUtil without package prefixes.
		cp.importPackage("org.restlet");
		cp.importPackage("org.restlet.ext.servlet");
		cp.importPackage("org.zeroturnaround.javarebel");
		cp.importPackage("org.zeroturnaround.javarebel");
		cp.importPackage("org.zeroturnaround.javarebel.integration.util");
		
		// The interface lets the servlet itself be registered as a listener, and needs the
		// priority and onClassEvent methods added below.
		cc.addInterface(cp.get(ClassEventListener.class.getName()));
	
		CtClass rdClass = cp.get("org.restlet.Application");
	
		// Added with an empty body so the onClassEvent source, which calls it between stop and
		// start, compiles against Application.
		rdClass.addMethod(CtNewMethod.make("public void " + "___ZtResetRootHelpMethod" + "(){}", rdClass));

		// priority set above the default ClassEventListener priority
		cc.addMethod(CtNewMethod.make("public int priority() {return PRIORITY_DEFAULT + 200;}", cc));
		
		// on a class event the application is stopped, reset and started again
		cc.addMethod(CtNewMethod.make(
		    "public void onClassEvent(int eventType, Class klass) {" + 
                "        " + RestletUtil.class.getName() + ".enterReload(); " + 
                 "         try {                                                        " +
                 "synchronized($0){                                             " +
                 "    org.restlet.Application app = $0.application;              " +
                 "    app.stop();     " + 
                 "    app." + "___ZtResetRootHelpMethod" + "();     " +
                 "    app.start();   " + 
                 "};                                                        " +
                 " } catch (Exception ex){" +
                 "   LoggerFactory.getInstance().productPrefix(\"Restlet\").log(\"Exception during onClassEvent\"); " +
                 "   LoggerFactory.getInstance().productPrefix(\"Restlet\").error(ex); " +
                 "  } finally { " +
                 "    " + RestletUtil.class.getName() + ".exitReload(); " +
                 "    }" +
                 "}", cc
		));
		
		// Must exist before getApplication is instrumented, because both inserted snippets
		// reference it.
		cc.addField(new CtField(cp.get("org.restlet.Application"), PREV_APPLICATION_VAR, cc));
		CtMethod getApplicationMethod = cc.getDeclaredMethod("getApplication");
		
		getApplicationMethod.insertBefore(PREV_APPLICATION_VAR + " = $0.application;");
		
		// register this servlet as reload listener once a new application instance appears
		getApplicationMethod.insertAfter(
		    "if (application!=null  && " + PREV_APPLICATION_VAR + " != application) {" +
            "ReloaderFactory.getInstance().addHierarchyReloadListener(application.getClass(), WeakUtil.weakCEL($0));" +
		    "}", true
		);
	}
}
