/*
 * Instruments an application class loader that declares loadClass(String,boolean) so that the EJB
 * stub classes it generates are defined as reloadable and are regenerated when their interfaces
 * change. defineClass calls inside generateClass, or inside loadClass if generateClass is absent,
 * are rerouted. WlpEjbStubUtil enter and exit calls bracket that generation and supply the
 * interface for a stub name. __register records each stub and interface and listens for dependency
 * reloads. onClassEvent maps a stub back to its interface, and redefineStubs regenerates each
 * interface listed under it.
 */
package org.zeroturnaround.jrebel.websphere.ejb;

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
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;
import org.zeroturnaround.jrebel.websphere.WlpEjbStubUtil;

/**
 * Registers generated EJB stubs as reloadable and regenerates them when their interfaces change.
 */
public class AppClassLoaderCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    try {
      ctClass.getDeclaredMethod("loadClass", cp.get(new String[] { String.class.getName(), boolean.class.getName() }));
    } catch (NotFoundException e) {
      // Loaders without this method are left unchanged.
      return;
    }
    
    cp.importPackage("java.util");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");

    ctClass.addInterface(cp.get(ClassEventListener.class.getName()));

    // The maps link interface to stub, stub to interface, and parent interface to interfaces. The
    // set holds interfaces whose stubs are being regenerated right now.
    ctClass.addField(CtField.make("private Map __interfaceToStubClassMap = Collections.synchronizedMap(new WeakHashMap());", ctClass));
    ctClass.addField(CtField.make("private Map __stubToInterfaceClassMap = Collections.synchronizedMap(new WeakHashMap());", ctClass));
    ctClass.addField(CtField.make("private Map __parentInterfaceToInterfacesMap = Collections.synchronizedMap(new WeakHashMap());", ctClass));
    ctClass.addField(CtField.make("private Set __redefiningInterface = Collections.synchronizedSet(new HashSet());", ctClass));
    ctClass.addField(CtField.make("private static final Logger jrLogger = LoggerFactory.getLogger(\"WebSphere\");", ctClass));

    findAndRegisterStubClasses(cp, ctClass);
    implementEventListeners(ctClass);
  }

  private void findAndRegisterStubClasses(ClassPool cp, CtClass ctClass) throws CannotCompileException, NotFoundException {
    // Every interface from withParentInterfaces lists iface, so a lookup by a parent interface
    // finds each of its registered sub-interfaces. The listener ties the stub to iface and is
    // wrapped with WeakUtil.weak before it is registered.
    ctClass.addMethod(CtNewMethod
        .make("private void __register(Class iface, Class stub) {" +
            "  Collection ifaces = ReloaderUtil.withParentInterfaces(iface);" +
            "  __interfaceToStubClassMap.put(iface, stub);" +
            "  __stubToInterfaceClassMap.put(stub, iface);" +
            "  for (Iterator it = ifaces.iterator(); it.hasNext(); ) {" +
            "    Class i = (Class) it.next();" +
            "    Collection list = (Collection) __parentInterfaceToInterfacesMap.get(i);" +
            "    if (list == null) {" +
            "       list = new ArrayList();" +
            "       __parentInterfaceToInterfacesMap.put(i, list);" +
            "    }" +
            "    list.add(iface);" +
            "  }" +
            "  ReloaderFactory.getInstance().addDependencyReloadListener(stub, new Class[] { iface }, WeakUtil.weak((ClassEventListener) this));" +
            "  if (jrLogger.isInfoEnabled()) {" +
            "    jrLogger.info(\"Registered Stub \" + stub + \" with \" + iface);" +
            "  }" +
            "}", ctClass));

    // This helper returns null rather than throwing when the method is absent.
    CtMethod m = JavassistUtil.getDeclaredMethod(ctClass, "generateClass");

    if (m == null) {
      // without generateClass the stubs are defined from loadClass
      m = ctClass.getDeclaredMethod("loadClass", cp.get(new String[]{ String.class.getName(), boolean.class.getName() }));
    }

    // The true flag makes exit run as a finally block, so it pairs with enter even when generation
    // throws.
    m.insertAfter(WlpEjbStubUtil.class.getName()+".exit(this, name);", true);

    // EJB Jar reloading
    m.instrument(new ExprEditor() {
      public void edit(MethodCall m) throws CannotCompileException {
        if ("defineClass".equals(m.getMethodName())) {
          // If WlpEjbStubUtil returns an interface for this name, the class is defined as
          // reloadable from the call's first, second and fifth arguments and registered. If it
          // returns null, or that definition returns null, the original defineClass runs.
          m.replace("Class c = null;"
              + "Class reloadable = " + WlpEjbStubUtil.class.getName() + ".getReloadable(this, name);"
              + "if (reloadable != null) {"
              + "  c = IntegrationFactory.getInstance().defineReloadableClass($0, $1, $2, $5);"
              + "  if (c != null)"
              + "    __register(reloadable, c);"
              + "}"
              + "if (c == null)"
              + "  c = $proceed($$);"
              + "$_ = c;");
        }
        else if ("generateClass".equals(m.getMethodName())) {
          // Each nested generateClass call is preceded by enter, which matches the exit added
          // after the method.
          m.replace(WlpEjbStubUtil.class.getName() + ".enter(this, name);$_ = $proceed($$);");
        }
      }
    });
  }

  private void implementEventListeners(CtClass ctClass) throws CannotCompileException {
    // The set add returns false when this interface is already being redefined, so a reentrant
    // call returns at once. Generation and redefinition failures are logged separately, and a null
    // bytecode skips redefinition; finally always clears the marker.
    ctClass.addMethod(CtNewMethod
        .make(
            "private void __redefine(Class iface) {"
                + "  if (!__redefiningInterface.add(iface)) {"
                + "    return;"
                + "  }"
                + "  try {"
                + "    Class stub = (Class) __interfaceToStubClassMap.get(iface);"
                + "    String stubName = stub.getName();"
                + "    jrLogger.echoPrefix(\"Regenerating EJB class '\" + stubName + \"'\");"
                + "    byte[] bytecode = null;"
                + "    try {"
                + "      bytecode = this.generator.generateClass(stubName, this);"
                + "    }"
                + "    catch (Throwable t) {"
                + "      jrLogger.errorEcho(\"Could not regenerate EJB class '\" + stubName + \"'\", t);"
                + "    }"
                + "    try {"
                + "      if (bytecode != null)"
                + "        IntegrationFactory.getInstance().redefineReloadableClass(stub, bytecode);"
                + "    }"
                + "    catch (Throwable t) {"
                + "      jrLogger.errorEcho(\"Could not redefine EJB class '\" + stubName + \"'\", t);"
                + "    }"
                + "  }"
                + "  finally {"
                + "    __redefiningInterface.remove(iface);"
                + "  }"
                + "}", ctClass));


    // Interfaces are looked up by the class passed in, and a failure for one interface is logged
    // without stopping the others.
    ctClass.addMethod(CtNewMethod
        .make("private void redefineStubs(Class klass) {"
                + "  Collection ifaces = (Collection) __parentInterfaceToInterfacesMap.get(klass);"
                + "  if (ifaces != null) {"
                + "    for (Iterator it = ifaces.iterator(); it.hasNext(); ) {"
                + "      Class iface = (Class) it.next();"
                + "      try {"
                + "        __redefine(iface);" + "      }"
                + "      catch (Throwable t) {"
                + "        jrLogger.errorEcho(t);" 
                + "      }"
                + "    }" 
                + "  }" 
                + "}",
            ctClass));
    // The listener priority returned to the class event system.
    ctClass.addMethod(CtNewMethod.make("public int priority() { return 1100; }", ctClass));
    // Only classes found in the stub-to-interface map trigger regeneration; other classes are
    // ignored.
    ctClass.addMethod(CtNewMethod.make(
        "public void onClassEvent(int eventType, Class klass) {"
            + "  Class c = (Class) __stubToInterfaceClassMap.get(klass);"
            + "  if (c != null)"
            + "    redefineStubs(c);" +
            "}", ctClass));
  }
}
