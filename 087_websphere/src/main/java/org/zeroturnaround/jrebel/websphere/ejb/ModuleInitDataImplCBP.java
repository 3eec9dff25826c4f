/*
 * Gives ModuleInitDataImpl the JrModuleInitDataImpl interface, along with three private fields and
 * a public setter and getter for each. The fields hold a JrModuleInitDataAdapter, a root container
 * and a container to adapt; the last two are typed Object. The generated accessors only store and
 * return values. Each field therefore stays null until its setter is called, and callers must cast
 * the two Object getters' results.
 */
package org.zeroturnaround.jrebel.websphere.ejb;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

/**
 * Makes ModuleInitDataImpl implement JrModuleInitDataImpl by adding fields with accessors
 * for the module init data adapter, the root container and the container to adapt.
 */
public class ModuleInitDataImplCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // The interface is resolved through the given ClassPool. No package is imported here, so the
    // adapter type is spliced into the source strings by its fully qualified name.
    ctClass.addInterface(cp.get(JrModuleInitDataImpl.class.getName()));
    ctClass.addField(CtField.make("private " + JrModuleInitDataAdapter.class.getName() + " __moduleInitDataAdapter;", ctClass));
    // Each method string is compiled against ctClass, so the field it names must already exist;
    // that is why every field is added just before its accessors.
    ctClass.addMethod(CtNewMethod.make( "public void setJrModuleInitDataAdapter(" + JrModuleInitDataAdapter.class.getName() + " moduleInitDataAdapter) { " +
                                        " __moduleInitDataAdapter = moduleInitDataAdapter;" +
                                        "}", ctClass));
    ctClass.addMethod(CtNewMethod.make( "public " + JrModuleInitDataAdapter.class.getName() + " getJrModuleInitDataAdapter() { " +
                                        " return __moduleInitDataAdapter;" +
                                        "}", ctClass));
    ctClass.addField(CtField.make("private Object __root;", ctClass));
    ctClass.addMethod(CtNewMethod.make("public void setJrRootContainer(Object root) { " +
                                        " __root = root;" +
                                        "}", ctClass));
    ctClass.addMethod(CtNewMethod.make("public Object getJrRootContainer() { " +
                                        " return __root;" +
                                        "}", ctClass));
    ctClass.addField(CtField.make("private Object __containerToAdapt;", ctClass));
    ctClass.addMethod(CtNewMethod.make( "public void setJrContainerToAdapt(Object containerToAdapt) { " +
                                        " __containerToAdapt = containerToAdapt;" +
                                        "}", ctClass));
    ctClass.addMethod(CtNewMethod.make( "public Object getJrContainerToAdapt() { " +
                                        " return __containerToAdapt;" +
                                        "}", ctClass));
  }
}
