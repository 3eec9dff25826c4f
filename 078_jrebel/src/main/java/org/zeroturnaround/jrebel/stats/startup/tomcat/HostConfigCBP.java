/*
 * Instruments the class's deploy methods with Javassist so each deployed Catalina context reports
 * its deploy time and whether it has its own rebel.xml. process imports packages for the injected
 * source, then calls regsiterModule once per deploy method with a boolean condition. Each call
 * adds a start-time local and rewrites every addChild call in that method.
 */
package org.zeroturnaround.jrebel.stats.startup.tomcat;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class HostConfigCBP extends JavassistClassBytecodeProcessor {
	public void process(org.zeroturnaround.bundled.javassist.ClassPool cp, ClassLoader cl, org.zeroturnaround.bundled.javassist.CtClass ctClass) throws Exception {

	    // These imports let the injected source use URL, StatisticsCollectorFactory and Context by
	    // short name, so they must come before the regsiterModule calls.
	    cp.importPackage("java.net");
	    cp.importPackage("org.zeroturnaround.javarebel");
	    cp.importPackage("org.apache.catalina");
	    
	    try {
	        regsiterModule(cp, ctClass.getDeclaredMethod("deployDescriptor"), "isExternalWar");
	    } catch (CannotCompileException e){
	        // older Tomcat versions have no isExternalWar, fall back to isWar
	        regsiterModule(cp, ctClass.getDeclaredMethod("deployDescriptor"), "isWar");
	    }
	    // "true" registers a deployWAR module only when it has its own rebel.xml, while "false"
	    // registers every named directory deploy.
	    regsiterModule(cp, ctClass.getDeclaredMethod("deployWAR"), "true");
	    regsiterModule(cp, ctClass.getDeclaredMethod("deployDirectory"), "false");
	    regsiterModule(cp, ctClass.getDeclaredMethod("manageApp"), "isWar");
	}
	
	/**
	 * field is pasted as source into the injected condition, so it must compile as a boolean in
	 * the target method, or a CannotCompileException is thrown.
	 */
	private void regsiterModule(org.zeroturnaround.bundled.javassist.ClassPool cp, org.zeroturnaround.bundled.javassist.CtMethod m, final String field) throws CannotCompileException, NotFoundException {
	    
	    // The local is set at method entry, so the recorded time spans from entry to each addChild
	    // return.
	    m.addLocalVariable("deployStart", cp.get(long.class.getName()));
	    m.insertBefore("deployStart = System.currentTimeMillis();");
	    
	    m.instrument(new ExprEditor(){
	        public void edit(MethodCall m) throws CannotCompileException {
	            if ("addChild".equals(m.getMethodName())) {
	                // The original call runs first; rebel.xml counts only if the parent loader
	                // doesn't resolve the same URL, and empty names are skipped, giving values
	                // like "true:350".
	                m.replace(    "{" + 
	                		"  $_ = $proceed($$);" + 
	                		"  URL rebelXml = ((Context)$1).getLoader().getClassLoader().getResource(\"rebel.xml\");" + 
	                		"  boolean hasRebelXml = rebelXml != null;" + 
	                		"  if (hasRebelXml) " + 
	                		"    hasRebelXml = !rebelXml.equals(((Context)$1).getLoader().getClassLoader().getParent().getResource(\"rebel.xml\"));" + 
	                		"  if (!\"\".equals($1.getName()) && (!" + field + " || hasRebelXml)) {" +
	                        "    StatisticsCollectorFactory.getInstance().addStatisticsItem(\"module\", $1.getName(), hasRebelXml + \":\" + (System.currentTimeMillis() - deployStart));" +
	                        "    StatisticsCollectorFactory.getInstance().registerClassloaderForModule(((Context)$1).getLoader().getClassLoader(), $1.getName());" +
	                        "  }" +
	                        "}");
	            }
	        }
	    });
	}
}
