/*
 * Turns a bytecode transformer class into a JRebel class bytecode processor by adding the
 * processor interface and a process method that delegates to its existing transform. It then
 * rewrites premain so each transformer it would register goes to JRebel's integration factory.
 */
package org.zeroturnaround.jrebel.ebean.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.ClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class TransformerCBP extends CacheAwareJavassistClassBytecodeProcessor {

	public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
		// Lets the replacement source name IntegrationFactory without its package.
		cp.importPackage("org.zeroturnaround.javarebel");
		// Let the Ebean transformer act as a JRebel bytecode processor
		ctClass.addInterface(cp.get(ClassBytecodeProcessor.class.getName()));
		// The added method passes null for the third and fourth transform arguments, and a null
		// result keeps the incoming bytecode unchanged.
		ctClass.addMethod(CtNewMethod.make("public byte[] process(ClassLoader cl, String classname, byte[] bytecode) { " +
													" byte[] transformedBytes = this.transform(cl, classname, null, null, bytecode); " +
													" if (transformedBytes != null) { " +
													"   bytecode = transformedBytes; " +
													" } " +
													" return bytecode; "+
													"}", ctClass));

		// Register the transformer with JRebel instead of the instrumentation agent
		ctClass.getDeclaredMethod("premain").instrument(new ExprEditor() {
			@Override
			public void edit(MethodCall m) throws CannotCompileException {
				// Other calls in premain stay as they are.
				if ("addTransformer".equals(m.getMethodName())) {
					// $1 is the object passed to addTransformer, and the cast relies on it
					// implementing the interface added above.
					m.replace("{" +
							" IntegrationFactory.getInstance().addIntegrationProcessor((" + ClassBytecodeProcessor.class.getName() + ")$1, false);" +
							"}");
				}
			}
		});
	}
}
