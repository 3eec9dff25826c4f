package org.zeroturnaround.jrebel.websphere.jaxws;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.Modifier;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

/**
 * Makes JaxWsModuleInfo a {@link JrJaxWsModuleInfo}: JaxWsModuleMetaDataListenerCBP hands it the
 * builder and the builder's first two arguments before each build, and jrRebuild empties the info's
 * collections and runs that build again.
 */
public class JaxWsModuleInfoCBP extends JavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("java.lang.reflect");
    cp.importPackage("org.zeroturnaround.javarebel");

    ctClass.addInterface(cp.get(JrJaxWsModuleInfo.class.getName()));
    ctClass.addField(CtField.make("private Object jrBuilder;", ctClass));
    ctClass.addField(CtField.make("private Object[] jrBuildArgs;", ctClass));

    ctClass.addMethod(CtNewMethod.make(
        "public void jrInit(Object builder, Object moduleMetaData, Object container) {" +
        "  jrBuilder = builder;" +
        "  jrBuildArgs = new Object[] { moduleMetaData, container, this };" +
        "}", ctClass));

    // Every instance field holding a map or collection is emptied before the build fills it again.
    CtClass map = cp.get("java.util.Map");
    CtClass collection = cp.get("java.util.Collection");
    StringBuilder clear = new StringBuilder();
    for (CtField field : ctClass.getDeclaredFields()) {
      if (Modifier.isStatic(field.getModifiers()))
        continue;
      String signature = field.getSignature();
      CtClass type = signature.startsWith("L") ? cp.getOrNull(signature.substring(1, signature.length() - 1).replace('/', '.')) : null;
      if (type != null && (type.subtypeOf(map) || type.subtypeOf(collection)))
        clear.append("  if (").append(field.getName()).append(" != null) ").append(field.getName()).append(".clear();");
    }

    ctClass.addMethod(CtNewMethod.make(
        "public void jrRebuild() {" +
        "  if (jrBuilder == null) return;" +
        clear +
        "  Method[] methods = jrBuilder.getClass().getMethods();" +
        "  for (int i = 0; i < methods.length; i++) {" +
        "    if (\"build\".equals(methods[i].getName()) && methods[i].getParameterTypes().length == 3) {" +
        "      try {" +
        "        methods[i].invoke(jrBuilder, jrBuildArgs);" +
        "      } catch (Exception e) {" +
        "        LoggerFactory.getLogger(\"WebSphere\").error(\"Failed to rebuild JAX-WS module info\", e);" +
        "      }" +
        "      return;" +
        "    }" +
        "  }" +
        "}", ctClass));
  }
}
