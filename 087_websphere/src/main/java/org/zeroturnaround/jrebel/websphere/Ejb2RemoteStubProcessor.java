/*
 * Rewrites a CORBA stub class so that each non-Object method of its interfaces has a body that
 * calls the servant directly when the stub is local. For each such method, a stub method with the
 * same name, parameters and return type is kept. One with the same name and parameters but a
 * different return type is removed and regenerated, and a missing one is added. Remote calls, or a
 * local call with no servant, end in NoSuchMethodError. The processor returns the NEVER caching
 * policy.
 */
package org.zeroturnaround.jrebel.websphere;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

/**
 * Adds EJB 2 methods to current stub class.
 */
public class Ejb2RemoteStubProcessor extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // The superclass name is read from the raw class file, so only classes whose direct superclass
    // is javax.rmi.CORBA.Stub are touched; all others return unchanged.
    if (!"javax.rmi.CORBA.Stub".equals(ctClass.getClassFile().getSuperclass())) return; // works only with stub

    for (CtClass iface : ctClass.getInterfaces()) {
      for (CtMethod m : iface.getMethods()) {
        // Methods declared by java.lang.Object are left alone; only interface-declared methods get
        // generated bodies.
        if (!Object.class.getName().equals(m.getDeclaringClass().getName())) {

          // keeps matching methods, replaces those whose return type differs from the interface
          try {
            // The lookup throws NotFoundException when the stub lacks this name and parameter
            // list; the empty catch then falls through to generate it.
            CtMethod found = ctClass.getDeclaredMethod(m.getName(), m.getParameterTypes());
            if (found.getReturnType().equals(m.getReturnType())) continue;
            ctClass.removeMethod(found);
          } catch (NotFoundException e) {}

          String interfaceName = m.getDeclaringClass().getName();

          // In Javassist source, '#' calls a static method and $$ forwards all original arguments.
          // An exception thrown by the servant is copied through the ORB and wrapped before being
          // rethrown, and _servant_postinvoke runs on every path once a servant was obtained.
          String body = "{" +
                        "  if (javax.rmi.CORBA.Util#isLocal(this)) {" +
                        "    org.omg.CORBA.portable.ServantObject so = _servant_preinvoke(\"" + m.getName() + "\", " + interfaceName + ".class);" +
                        "    if (so != null) {" +
                        "      try {" +
                        "        return ((" + interfaceName + ")so.servant)." + m.getName() + "($$);" +
                        "      } catch (Throwable ex) {" +
                        "        Throwable exCopy = (Throwable)javax.rmi.CORBA.Util#copyObject(ex,_orb());" +
                        "        throw javax.rmi.CORBA.Util#wrapException(exCopy);" +
                        "     } finally {" +
                        "        _servant_postinvoke(so);" +
                        "     }" +
                        "    }" +
                        "  }" +
                        "  throw new NoSuchMethodError(\"Could not invoke new ejb method\");" +
                        "}";

          // The interface's return and exception types are reused so the generated signature
          // matches what callers of the interface expect.
          ctClass.addMethod(CtNewMethod.make(
                  m.getReturnType(),
                  m.getName(),
                  m.getParameterTypes(),
                  m.getExceptionTypes(),
                  body,
                  ctClass));
        }
      }
    }
  }

  @Override
  protected CachingPolicy getCachingPolicy(ClassPool cp, ClassLoader cl) {
    return CachingPolicy.NEVER;
  }
}
