/*
 * Reports OpenWebBeans 1.2 or later when AbstractOwbBean is missing from the class pool or
 * declares no field named name.
 */
package org.zeroturnaround.jrebel.openwebbeans;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;

public class OpenWebBeansVersionUtil {

	public static boolean isOwb12orLater(ClassPool cp) {
		CtClass bean = cp.getOrNull("org.apache.webbeans.component.AbstractOwbBean");
		return bean == null || !JavassistUtil.hasDeclaredField(bean, "name");
	}

}
