package org.zeroturnaround.jrebel.openwebbeans.openejb.naming;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;

/**
 * Makes IvmContext a JrIvmContext: bulkRebind binds each non-null value of the map under its name,
 * replacing what was bound there, as OpenEjbReloader does entry by entry for other contexts; a
 * read-only context is opened for that and closed again.
 */
public class IvmContextCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("java.util");

    ctClass.addInterface(cp.get(JrIvmContext.class.getName()));
    ctClass.addMethod(CtNewMethod.make(""
        + "private void jrRebindAll(Map bindings) {"
        + "  for (Iterator it = bindings.entrySet().iterator(); it.hasNext();) {"
        + "    Map$Entry e = (Map$Entry) it.next();"
        + "    if (e.getValue() == null) continue;"
        + "    try {"
        + "      rebind((String) e.getKey(), e.getValue());"
        + "    } catch (javax.naming.NamingException ex) {"
        + "      throw new RuntimeException(\"Unable to bind '\" + e.getKey() + \"' into bean's enc.\", ex);"
        + "    }"
        + "  }"
        + "}", ctClass));
    // A read-only context (the bean's enc once deployed) takes the bindings all the same.
    if (JavassistUtil.hasDeclaredField(ctClass, "readOnly")) {
      ctClass.addMethod(CtNewMethod.make(""
          + "public void bulkRebind(Map bindings) {"
          + "  boolean ro = readOnly;"
          + "  setReadOnly(false);"
          + "  try {"
          + "    jrRebindAll(bindings);"
          + "  } catch (RuntimeException ex) {"
          + "    setReadOnly(ro);"
          + "    throw ex;"
          + "  }"
          + "  setReadOnly(ro);"
          + "}", ctClass));
    } else {
      ctClass.addMethod(CtNewMethod.make("public void bulkRebind(Map bindings) { jrRebindAll(bindings); }", ctClass));
    }
  }
}
