/*
 * Rewrites the Neo4j OGM metadata class at load time so it can rebuild itself in place. It looks
 * for the constructor taking a type system and packages, or else packages alone, and turns a copy
 * of it into a jrRefresh method. Every existing instance method first asks the attached reloader
 * whether a refresh is due. Classes with neither constructor are left unchanged.
 */
package org.zeroturnaround.jrebel.neo4j.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.Modifier;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;
import org.zeroturnaround.jrebel.neo4j.JrMetaData;
import org.zeroturnaround.jrebel.neo4j.Neo4JMetaDataReloader;

public class MetaDataCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    boolean hasTypeSystem = false;
    CtConstructor c = null;
    try {
      c = ctClass.getDeclaredConstructor(cp.get(new String[] { "org.neo4j.ogm.driver.TypeSystem", String[].class.getName() }));
      hasTypeSystem = true;
    } catch (NotFoundException e) { /* ignore */ }

    if (c == null)
      try {
        c = ctClass.getDeclaredConstructor(cp.get(new String[] { String[].class.getName() }));
      } catch (NotFoundException e) { /* ignore */ }

    if (c == null) return;

    cp.importPackage("org.neo4j.ogm.driver");
    cp.importPackage(Neo4JMetaDataReloader.class.getName());

    ctClass.addInterface(cp.get(JrMetaData.class.getName()));

    ctClass.addField(CtField.make("private final Neo4JMetaDataReloader jrReloader;", ctClass));

    // Lets the copied constructor body reassign these fields, which a final modifier would forbid
    // outside a constructor.
    JavassistUtil.removeFinalModifer(ctClass, "domainInfo");
    JavassistUtil.removeFinalModifer(ctClass, "schema");


    // Runs before the jrRefresh methods are added, so they get no checkDirty call of their own.
    for (CtMethod m : ctClass.getDeclaredMethods()) {
      if (!Modifier.isStatic(m.getModifiers())) {
        m.insertBefore("jrReloader.checkDirty();");
      }
    }

    // Copied before the constructor gains its reloader line, so refreshing reruns the original
    // body without creating another reloader.
    CtMethod jrRefres = c.toMethod("jrRefresh", ctClass);
    ctClass.addMethod(jrRefres);
    ctClass.addMethod(CtNewMethod.make(
          "public void jrRefresh(Object typeSystem, String[] packages) { " +
          " jrRefresh(" + (hasTypeSystem ? "(TypeSystem)typeSystem, " : "") + "packages);  " +

          (JavassistUtil.hasDeclaredField(ctClass, "classInfos") ? "classInfos.clear();" : "")

          + "}", ctClass));


    // $$ passes all constructor arguments, choosing the reloader constructor with or without a
    // type system.
    c.insertAfter("jrReloader = new Neo4JMetaDataReloader(this, $$);");
  }

}
