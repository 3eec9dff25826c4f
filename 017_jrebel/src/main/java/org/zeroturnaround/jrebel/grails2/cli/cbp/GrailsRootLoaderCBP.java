/*
 * Extends GrailsRootLoader so that each instance registers itself with the JRebel integration when
 * constructed. It also adds findResource and findResources methods that return super's result
 * after passing it, along with the name, through an added FilteringResourceDelegate field.
 */
package org.zeroturnaround.jrebel.grails2.cli.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class GrailsRootLoaderCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool classPool, ClassLoader classLoader, CtClass ctClass) throws Exception {
    // The imports let the injected source use simple names such as FilteringResourceDelegate,
    // IntegrationFactory, FindResourceClassResourceSource, URL, Enumeration and IOException.
    classPool.importPackage("org.zeroturnaround.javarebel");
    classPool.importPackage("org.zeroturnaround.javarebel.integration.generic");
    classPool.importPackage("org.zeroturnaround.jrebel.grails2.cli.classloader");
    classPool.importPackage("java.io");
    classPool.importPackage("java.net");
    classPool.importPackage("java.util");

    ctClass.addField(CtField.make("private FilteringResourceDelegate _delegate = new FilteringResourceDelegate();", ctClass));

    // Register root loading classloader
    CtConstructor[] cs = ctClass.getDeclaredConstructors();
    for (int i = 0; i < cs.length; i++) {
      // insertAfter puts the registration at the end of each constructor, after field initializers
      // have created _delegate, so a loader is registered only once it is fully built.
      cs[i].insertAfter("IntegrationFactory.getInstance().registerClassLoader(this, new FindResourceClassResourceSource(this));");
    }
    // Override findResource method to pass the result through filtering delegate
    ctClass.addMethod(CtNewMethod.make(
        "public URL findResource(String name) {" + "  return _delegate.findResource(name, super.findResource(name));}", ctClass));
    // Like findResource, findResources keeps the IOException declared by super.findResources and
    // lets the delegate decide the returned enumeration.
    ctClass.addMethod(CtNewMethod.make(
        "public Enumeration findResources(String name) throws IOException {" + "  return _delegate.findResources(name, super.findResources(name));}", ctClass));
  }

}
