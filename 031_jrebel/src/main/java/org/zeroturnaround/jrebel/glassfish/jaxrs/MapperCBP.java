/*
 * Patches a request-mapper class with Javassist so that a mapping it has already resolved can be
 * resolved again later. Two synchronized maps keyed by the MappingData argument are added. The
 * patched internalMap records the context and the path it hands to internalMapWrapper. The added
 * internalRemapWrapper takes those entries out and runs internalMapWrapper again with them. A
 * remap therefore uses what the most recent internalMap call stored for that MappingData.
 */
package org.zeroturnaround.jrebel.glassfish.jaxrs;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.catalina.JrMapper;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class MapperCBP extends CacheAwareJavassistClassBytecodeProcessor {
  public void process(ClassPool classPool, ClassLoader classLoader, final CtClass ctClass) throws Exception {
    classPool.importPackage("org.zeroturnaround.javarebel");
    classPool.importPackage("org.zeroturnaround.javarebel.integration.util");
    classPool.importPackage("java.util");
    implementJrRemapper(classPool, ctClass);
  }

  /**
   * Packages from both Grizzly package families are imported so that the short names MappingData,
   * Mapper$Context and CharChunk in the source strings resolve against whichever variant the class
   * pool holds.
   */
  private void implementJrRemapper(final ClassPool classPool, final CtClass ctClass) throws CannotCompileException, NotFoundException {
    classPool.importPackage("java.util");
    classPool.importPackage("org.glassfish.grizzly.http.util");
    classPool.importPackage("org.glassfish.grizzly.http.server.util");
    classPool.importPackage("org.apache.catalina.mapper");
    classPool.importPackage("com.sun.grizzly.util.buf");
    classPool.importPackage("com.sun.grizzly.util.http.mapper");
    ctClass.addField(CtField.make("private final Map mappingToVersion = Collections.synchronizedMap(new HashMap());", ctClass));
    ctClass.addField(CtField.make("private final Map mappingToPath = Collections.synchronizedMap(new HashMap());", ctClass));
    ctClass.addInterface(classPool.get(JrMapper.class.getName()));
    // The wrapper field is cleared before remapping. If no entry was recorded, remove returns null
    // and internalMapWrapper receives null for the context and the path.
    ctClass.addMethod(CtMethod.make("public void internalRemapWrapper(Object mappingData) {" + 
        " MappingData mappingDataAsMappingData = (MappingData) mappingData;" + 
        " mappingDataAsMappingData.wrapper = null;" + 
        " internalMapWrapper(" + 
        "     (Mapper$Context) mappingToVersion.remove(mappingData)," + 
        "     (CharChunk) mappingToPath.remove(mappingData)," + 
        "     (MappingData) mappingData);" + 
        "}", ctClass));
    // Remember the context and path used for each mapping so it can be remapped later
    ctClass.getDeclaredMethod("internalMap").instrument(new ExprEditor() {
      public void edit(MethodCall m) throws CannotCompileException {
        if ("internalMapWrapper".equals(m.getMethodName())) {
          // Here $1, $2 and $3 are the context, the path and the MappingData of the call. They are
          // stored first, and then $proceed($$) runs the original call unchanged.
          m.replace("mappingToVersion.put($3,$1);" +
              "mappingToPath.put($3, $2);" + 
              "$_ = $proceed($$);");
        }
      }
    });
  }
}
