/*
 * Rewrites an RMI-IIOP stub class (one whose superclass is javax.rmi.CORBA.Stub) so that it has a
 * body for each method of its interfaces not declared by java.lang.Object. A stub method with the
 * same name, parameters and return type is kept, and one with a different return type is removed
 * and regenerated. Generated bodies work only for local calls: they call the servant directly
 * between _servant_preinvoke and _servant_postinvoke, and otherwise throw NoSuchMethodError. Any
 * failure is logged rather than rethrown, and methods added before it stay on the stub.
 */
package org.zeroturnaround.jrebel.websphere855;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class Ejb2RemoteStubProcessor extends JavassistClassBytecodeProcessor {

  /**
   * Cached Class for java.lang.Object, filled on first use by objectClass().
   */
  private static Class objectClass;

  public void process(ClassPool cp, ClassLoader cl, CtClass ctStub) throws Exception {
    // Any class that does not directly extend the CORBA stub base is left unchanged.
    if (!"javax.rmi.CORBA.Stub".equals(ctStub.getSuperclass().getName())) {
      return;
    }
    try {
      CtClass[] ifaces = ctStub.getInterfaces();

      // Loop through interfaces
      for (int i = 0; i < ifaces.length; i++) {
        // Loop through methods
        CtMethod[] meths = ifaces[i].getMethods();
        for (int j = 0; j < meths.length; j++) {
          CtMethod ctm = meths[j];
          // Names are compared, so methods the interface reports as declared by java.lang.Object
          // get no generated body.
          if (!objectClass().getName().equals(ctm.getDeclaringClass().getName())) {
            try {
              // Throws NotFoundException when the stub lacks this method; the empty catch lets
              // control fall through to generation.
              CtMethod existingMethod = ctStub.getDeclaredMethod(ctm.getName(), ctm
                  .getParameterTypes());
              if (existingMethod.getReturnType().equals(ctm.getReturnType())) {
                continue;
              } else {
                // Return type differs from the interface method, so the
                // existing method is removed and regenerated below.
                ctStub.removeMethod(existingMethod);
              }
            } catch (NotFoundException e) {
            }

            // In Javassist source, # calls a static method and $$ passes all arguments. Example:
            // for method foo declared in interface a.B, the body calls _servant_preinvoke("foo",
            // a.B.class) and then ((a.B)so.servant).foo($$); a thrown exception is copied through
            // the ORB and wrapped.
            String buff =
                "{"
                    + "  if (javax.rmi.CORBA.Util#isLocal(this)) {"
                    + "    org.omg.CORBA.portable.ServantObject so = _servant_preinvoke(\""
                    + ctm.getName()
                    + "\", "
                    + ctm.getDeclaringClass().getName()
                    + ".class);"
                    + "    if (so != null) {"
                    + "      try {"
                    + "        return (("
                    + ctm.getDeclaringClass().getName()
                    + ")so.servant)."
                    + ctm.getName()
                    + "($$);"
                    + "      } catch (Throwable ex) {"
                    + "        Throwable exCopy = (Throwable)javax.rmi.CORBA.Util#copyObject(ex,_orb());"
                    + "        throw javax.rmi.CORBA.Util#wrapException(exCopy);"
                    + "     } finally {"
                    + "        _servant_postinvoke(so);"
                    + "     }" + "    }" + "  }" + "  throw new NoSuchMethodError(\"Could not invoke new ejb method\");" + "}";

            // The new method copies the return type, parameter types and exception types of the
            // interface method.
            ctStub.addMethod(CtNewMethod.make(ctm.getReturnType(), ctm.getName(), ctm
                .getParameterTypes(), ctm.getExceptionTypes(), buff, ctStub));
          }
        }
      }
    } catch (Throwable t) {
      // The message names the stub class being processed, and the cause is kept.
      LoggerFactory.getLogger(Websphere855Plugin.PRODUCT_PREFIX).error(
          "Proccesing " + ctStub.getName() + " failed with: " + t.getMessage(), t);
    }

  }

  /**
   * Lazy loaded
   */
  private static Class objectClass() {
    // Resolves the class only on the first call and reuses the cached value afterwards.
    return (objectClass == null ? (objectClass = classForName("java.lang.Object")) : objectClass);
  }

  static Class classForName(String name) {
    try {
      return Class.forName(name);
    } catch (ClassNotFoundException cnfe) {
      // Turns the checked ClassNotFoundException into an unchecked error that keeps it as the
      // cause.
      throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(cnfe);
    }
  }

}
