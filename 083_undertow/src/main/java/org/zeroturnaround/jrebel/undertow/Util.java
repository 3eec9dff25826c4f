/*
 * Uses Javassist to rewrite a method's body so that given source runs after each call to a named
 * method, keeping that call's result.
 */
package org.zeroturnaround.jrebel.undertow;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;

public class Util {

	/**
	 * insertAfterBody is spliced in as Javassist source and may read the call's result as $_.
	 */
	public static void interceptMethodCall(final ClassPool cp,
            				   CtMethod containerMethod, 
            				   final String method,
                                                   String insertAfterBody)
	  throws CannotCompileException {
	    containerMethod.instrument(new ExprEditor() {
	      public void edit(MethodCall m) throws CannotCompileException {
	        // Matches by name only, so every overload with that name is rewritten.
	        if (method.equals(m.getMethodName()) ) {
	          // keep the original call and its result, then run the given code after it
	          m.replace(
	              "{  $_ = $proceed($$);"+
	              insertAfterBody +
	              "}");
	        }
	      }
	    });
	  }
}
