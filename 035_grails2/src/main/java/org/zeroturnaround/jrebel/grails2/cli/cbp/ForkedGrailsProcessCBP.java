/*
 * Patches the Grails forked-process launcher so the child JVM's command line passes through
 * GrailsForkUtil and its Groovy class loader becomes a FilteringGroovyClassLoader. process first
 * blanks reads of reloadingAgent inside the command-building method. It then routes the finished
 * argument list through GrailsForkUtil.processForkArguments, choosing between two class layouts by
 * which method exists.
 */
package org.zeroturnaround.jrebel.grails2.cli.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.FieldAccess;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.bundled.javassist.expr.NewExpr;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;
import org.zeroturnaround.jrebel.grails2.cli.classloader.FilteringGroovyClassLoader;
import org.zeroturnaround.jrebel.grails2.cli.util.GrailsForkUtil;

public class ForkedGrailsProcessCBP extends JavassistClassBytecodeProcessor {

	@Override
	public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
		cp.importPackage("org.zeroturnaround.javarebel");
		cp.importPackage("java.util");
		ctClass.addField(CtField
			   .make("private Logger log = LoggerFactory.getLogger(\"Grails2-CLI\");", ctClass));
		ctClass.addField(CtField.make("private List _list = null;", ctClass));

		try {
			// When buildProcessCommand is absent, getDeclaredMethod throws NotFoundException and
			// fork is patched instead; if fork is also missing, that exception propagates.
			CtMethod method = ctClass.getDeclaredMethod("buildProcessCommand");
			interceptAgentField(method);
			processJvmArguments23(ctClass, method);
		}
		catch (NotFoundException nfe) {
			CtMethod method = ctClass.getDeclaredMethod("fork");
			interceptAgentField(method);
			processJvmArguments22(method);
		}

		CtMethod method = ctClass.getDeclaredMethod("createClassLoader");
		method.instrument(new ExprEditor() {
			@Override
			public void edit(NewExpr e) throws CannotCompileException {
				if ("groovy.lang.GroovyClassLoader".equals(e.getClassName())) {
					e.replace("{  $_ = new " + FilteringGroovyClassLoader.class.getName() + "($$);" + "}");
				}
			}
		});
	}

	void processJvmArguments23(CtClass ctClass, CtMethod method) throws CannotCompileException {
		// The copy is taken after interceptAgentField ran, so __buildProcessCommand sees
		// reloadingAgent as null, while the new body, compiled afterwards, passes the real field
		// value to processForkArguments.
		ctClass.addMethod(CtNewMethod.copy(method, "__buildProcessCommand", ctClass, null));
		method.setBody("{  "+
			           "  return "+GrailsForkUtil.class.getName()+".processForkArguments(__buildProcessCommand($$), reloadingAgent);" +
				       "}");
	}

	void processJvmArguments22(CtMethod method) throws CannotCompileException {
		method.instrument(new ExprEditor() {
			@Override
			public void edit(MethodCall m) throws CannotCompileException {
				// Every call named command in the method gets its first argument replaced by the
				// processed list before the original call proceeds; the reloadingAgent read added
				// here is not affected by the earlier interception.
				if ("command".equals(m.getMethodName())) {
					m.replace("{  $1 = " + GrailsForkUtil.class.getName() + ".processForkArguments($1, reloadingAgent);" +
					          "  $_ = $proceed($1);"+
					          "}");
				}
			}
		});
	}

	void interceptAgentField(CtMethod method) throws CannotCompileException {
		method.instrument(new ExprEditor() {
			@Override
			public void edit(FieldAccess f) throws CannotCompileException {
				if ("reloadingAgent".equals(f.getFieldName())) {
					// Each access to reloadingAgent in the method is replaced by null, so the
					// original code behaves as if no agent file were set.
					f.replace("{  $_ = null; }");
				}
			}
		});
	}
}
