/*
 * Rewrites DataSourceRegistryConfig so that every DataSources it builds is remembered against the
 * ApplicationContext it was built for, and the instance subscribes itself to Spring bean change
 * events. When a changed class carries DataSourceFactory, each remembered context gets a fresh
 * DataSources from the original builder logic, and the new fields are copied into the old object.
 * Existing holders of that object then see the reloaded sources without needing a new reference.
 */
package org.zeroturnaround.jrebel.integration.amazon.cbp;

import org.springframework.beans.JrBeanReloader;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.Modifier;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.ReflectionUtil;
import org.zeroturnaround.javarebel.integration.util.WeakIdentityHashMap;
import org.zeroturnaround.javarebel.spring.beans.JrBeanEventListener;

public class DataSourceRegistryConfigCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // Javassist compiles the injected source strings against these pool imports, so each short
    // name used below, such as Logger, Map or BeanChangeEvent, must be imported here or
    // compilation of the class fails.
    cp.importPackage(JrBeanReloader.class.getName());
    cp.importPackage(Logger.class.getName());
    cp.importPackage(LoggerFactory.class.getName());
    cp.importPackage(WeakIdentityHashMap.class.getName());
    cp.importPackage(ReflectionUtil.class.getName());

    cp.importPackage("org.springframework.context.ApplicationContext");
    cp.importPackage("com.amazon.uitoolkit.datasources.DataSources");
    cp.importPackage("com.amazon.uitoolkit.integration.horizonte.annotations.DataSourceFactory");
    cp.importPackage("java.util");
    cp.importPackage("org.zeroturnaround.javarebel.spring.beans");

    ctClass.addInterface(cp.get(JrBeanEventListener.class.getName()));
    ctClass.addField(CtField.make("private Map _sources = new WeakIdentityHashMap();", ctClass));
    CtConstructor[] constructors = ctClass.getDeclaredConstructors();

    for (int i = 0; i < constructors.length; i++) {
      // insertAfter runs the registration once the constructor body has completed, and doing this
      // in every declared constructor means no construction path skips the listener.
      constructors[i].insertAfter("JrBeanReloader.addSpringBeanEventListener(this);");
    }

    // Javassist throws NotFoundException when no dataSources method is declared, which aborts the
    // whole processing of this class.
    CtMethod original = ctClass.getDeclaredMethod("dataSources");
    // The copy keeps the untouched original body under the name "__dataSources". The wrapper and
    // the reload listener both call it to build sources, so they skip the recording wrapper.
    CtMethod copy = CtNewMethod.copy(original, "__" + original.getName(), ctClass, null);
    // The public bit is cleared and the private bit set, so only the class's own injected code can
    // call the copied builder.
    copy.setModifiers((copy.getModifiers() & ~Modifier.PUBLIC) | Modifier.PRIVATE);
    ctClass.addMethod(copy);

    // method wrapped to log and remember every created dataSources per context
    original.setBody("{" +
      "  DataSources sources = " + copy.getName() + "($1); " +
      "  LoggerFactory.getLogger(\"Amazon\").info(\"Created dataSources: \" + sources); " +
      "  _sources.put($1, sources);" +
      "  return sources;}");

    // For each changed class with DataSourceFactory, every entry in _sources is rebuilt. Two
    // annotated classes in one event therefore rebuild each context twice. copyDeclaredFields
    // copies the values from newSources into origSources, the object already handed out. Map$Entry
    // is the binary name that Javassist source needs for the nested class.
    ctClass.addMethod(CtNewMethod.make("public void beansMayHaveChanged(BeanChangeEvent event) {" +
      "  Set classes = event.classes;\n" +
      "  Logger log = LoggerFactory.getLogger(\"Amazon\");" +
      "\n" +
      "  for (Iterator iter = classes.iterator(); iter.hasNext(); ) {" +
      "    Class klass = (Class) iter.next();" +
      " \n" +
      "    if (klass.getAnnotation(DataSourceFactory.class) != null) {" +
      "      LoggerFactory.getLogger(\"Amazon\").info(\"Class {} changed, reloading data sources\", klass);" +
      "      for (Iterator iter2 = _sources.entrySet().iterator(); iter2.hasNext(); ) {" +
      "        Map$Entry e = (Map$Entry) iter2.next();" +
      "        ApplicationContext context = (ApplicationContext) e.getKey();" +
      "        DataSources origSources = (DataSources) e.getValue();" +
      "        DataSources newSources = this." + copy.getName() + "(context); " +
      "\n" +
      "        ReflectionUtil.copyDeclaredFields(DataSources.class, newSources, origSources);" +
      "        LoggerFactory.getLogger(\"Amazon\").info(\"Datasources {} reloaded.\", origSources);" +
      "      }" +
      "    }" +
      "  }" +
      "}", ctClass));
  }

}
