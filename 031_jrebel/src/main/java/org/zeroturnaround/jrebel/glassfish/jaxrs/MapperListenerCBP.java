/*
 * Patches a mapper-listener class so that a Jersey ServletContainer servlet whose name is a
 * reloadable class has its URL mappings registered again when that class reloads. The original
 * registerWrapper is copied to __registerWrapper, and registerWrapper gets a new body. For such a
 * servlet, and only when the mapper is a JrMapper, the new body puts the class in a thread-local,
 * subscribes to its reload events and remembers the wrapper before delegating. Inside
 * __registerWrapper, each addWrapper call records its mapping under that class. After
 * findMappings, the mappings recorded earlier for the class are removed from the mapper.
 * onClassEvent then calls __registerWrapper again under the same thread-local.
 */
package org.zeroturnaround.jrebel.glassfish.jaxrs;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.ClassEventListener;
import org.zeroturnaround.javarebel.catalina.JrMapper;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class MapperListenerCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(final ClassPool classPool, final ClassLoader classLoader, final CtClass ctClass) throws Exception {
    classPool.importPackage("org.zeroturnaround.javarebel");
    classPool.importPackage("org.zeroturnaround.javarebel.integration.util");
    classPool.importPackage("java.util");
    classPool.importPackage("org.apache.catalina.core");
    ctClass.addField(CtField.make("Logger _log = LoggerFactory.getLogger(\"GlassFish\");", ctClass));
    ctClass.addInterface(classPool.get(ClassEventListener.class.getName()));
    // The reloader receives the value that WeakUtil.weak returns for this, not this itself.
    ctClass.addField(CtField.make("private ClassEventListener eventListener = WeakUtil.weak(this);", ctClass));
    ctClass.addField(CtField.make("private Map _classWrapperMap = new HashMap();", ctClass));
    ctClass.addField(CtField.make("private Map _classMappingsMap = new HashMap();", ctClass));
    // Carries the reloadable class into the instrumented __registerWrapper on the same thread.
    // Null means that no mapping is tracked or removed.
    ctClass.addField(CtField.make("private ThreadLocal _classRef = new ThreadLocal();", ctClass));
    ctClass.addMethod(CtNewMethod.make("public int priority() { return 0; }", ctClass));
    // The copy must be taken before instrumentGf4 replaces the body of registerWrapper. A copy
    // taken later would hold the new body, which calls __registerWrapper, so the method would call
    // itself.
    final CtMethod orig = CtNewMethod.copy(ctClass.getDeclaredMethod("registerWrapper"), "__registerWrapper", ctClass, null);
    ctClass.addMethod(orig);
    instrumentGf4(ctClass);
    // Track mappings added per reloadable class and drop the old ones on re-registration
    orig.instrument(new ExprEditor() {
      public void edit(MethodCall m) throws CannotCompileException {
        if (m.getMethodName().equals("addWrapper")) {
          // The third argument of addWrapper is kept as the mapping string, and the list for a
          // class is created on first use. For example, two addWrapper calls for one class leave
          // two entries in its list.
          m.replace("$_ = $proceed($$);" +
              "Class klass = (Class)_classRef.get();" + 
          "if (klass != null) {" + 
          "  List lst = _classMappingsMap.get(klass);" + 
          "  if (lst == null) {" + 
          "    lst = new ArrayList(1);" + 
          "    _classMappingsMap.put(klass, lst);" + 
          "  }" + 
          "  lst.add($3);" + 
          "}");
        } else if (m.getMethodName().equals("findMappings")) {
          // The inserted code refers to mapper, hostName and contextName, so these names must be
          // visible where findMappings is called. On the first registration the list is null and
          // nothing is removed. Clearing the list lets the following addWrapper calls record the
          // new mappings.
          m.replace("$_ = $proceed($$);" + 
              "Class klass = (Class)_classRef.get();" + 
          "if (klass != null) {" + 
          "  _log.info(\"Removing mappings associated with \" + klass);" + 
          "  List lst = _classMappingsMap.get(klass);" + 
          "  if (lst != null) {" + 
          "    Iterator it = lst.iterator();" + 
          "    while(it.hasNext()) {" + 
          "      String oldMapping = (String)it.next();" + 
          "      _log.info(\"Removing mapping '{}' in {} \", new Object[] { oldMapping, mapper });" + 
          "      mapper.removeWrapper(hostName, contextName, oldMapping);" +
          "    }" + 
          "    lst.clear();" + 
          "  }" + 
          "}");
        }
      }
    });
  }
  
  private void instrumentGf4(final CtClass ctClass) throws CannotCompileException, NotFoundException {
    // The servlet name is loaded as a class without initializing it, using the context class
    // loader. A missing class only logs at trace level. The finally block resets _classRef even
    // when delegation throws.
    ctClass.getDeclaredMethod("registerWrapper").setBody("{" + 
        "  try {" + 
        "    if (mapper instanceof " + JrMapper.class.getName() + ") {" + 
        "      Class _servletClass = $1.getServletClass();" + 
        "      if (_servletClass != null && _servletClass.getName().equals(\"org.glassfish.jersey.servlet.ServletContainer\")) {" + 
        "        String _servletName = $1.getName();" + 
        "        if (_servletName != null) {" + 
        "          try {" + 
        "            Class _klass = Class.forName(_servletName, false, Thread.currentThread().getContextClassLoader());" + 
        "            if (ReloaderFactory.getInstance().isReloadableClass(_klass)) {" + 
        "              _classRef.set(_klass);" + 
        "              ReloaderFactory.getInstance().addClassReloadListener(_klass, eventListener);" + 
        "              _classWrapperMap.put(_klass, $1);" + 
        "            }" + 
        "          } catch (ClassNotFoundException e) {" + 
        "            _log.trace(_servletName + \" not found for glassfish Jersey2 reload.\");" + 
        "          }" + 
        "        }" + 
        "      }" + 
        "    }" + 
        "    __registerWrapper($$);" + 
        "  } finally {" + 
        "    _classRef.set(null);" + 
        "  }" + 
        "}");
    // The event code is ignored, so any event for a class with a stored wrapper leads to
    // registering it again.
    ctClass.addMethod(CtNewMethod.make("public void onClassEvent(int event, Class klass) { " + 
        " StandardWrapper wrapper = (StandardWrapper)_classWrapperMap.get(klass);" + 
        "if (wrapper != null) {" + 
        "  _log.info(\"Reregistering wrapper \" + wrapper + \" for \" + klass);" + 
        "  try {" + 
        "    _classRef.set(klass);" + 
        "    __registerWrapper(wrapper);" + 
        "  } finally {" + 
        "    _classRef.set(null);" + 
        "  }" + 
        "}" + 
        "}", ctClass));
  }
  
}
