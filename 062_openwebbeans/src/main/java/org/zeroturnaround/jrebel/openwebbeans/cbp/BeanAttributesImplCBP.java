/*
 * Gives a bean attributes class a resetAttributes(o) method that copies every non-static field
 * from another instance into this one. An existing attributes object can then take on new values
 * in place.
 */
package org.zeroturnaround.jrebel.openwebbeans.cbp;

import java.lang.reflect.Modifier;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class BeanAttributesImplCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader classLoader, CtClass ctClass) throws Exception {
    ctClass.addInterface(cp.get(JrBeanAttributesImpl.class.getName()));

    // generate method to copy new state from all fields
    StringBuilder sb = new StringBuilder();
    // Builds one assignment per instance field. For example, fields name and types yield
    // "this.name = newAttributes.name;this.types = newAttributes.types;". FINAL is cleared because
    // assigning a final field outside a constructor would not compile.
    for (CtField field : ctClass.getDeclaredFields()) {
      if (!Modifier.isStatic(field.getModifiers())) {
        // drop final so the fields can be reassigned
        field.setModifiers(field.getModifiers() & ~Modifier.FINAL);
        sb.append("this.").append(field.getName()).append(" = newAttributes.").append(field.getName()).append(";");
      }
    }

    // The cast means o must be an instance of this same class; any other JrBeanAttributesImpl
    // causes a ClassCastException. Static fields are never copied.
    ctClass.addMethod(CtNewMethod.make(""
        + "public void resetAttributes(" + JrBeanAttributesImpl.class.getName() + " o) {\n"
        + "  " + ctClass.getName() + " newAttributes = (" + ctClass.getName() + ") o;\n"
        + "  " + sb.toString() + "\n"
        + "}", ctClass));
  }

}
