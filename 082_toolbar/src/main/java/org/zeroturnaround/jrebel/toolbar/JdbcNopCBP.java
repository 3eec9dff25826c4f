package org.zeroturnaround.jrebel.toolbar;

import java.util.ArrayList;
import java.util.List;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.integration.generic.NopConstructorCBP;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

/**
 * 
 * JdbcNopCBP finds JDBC classes (classes implementing Statement, PreparedStatement, ResultSet etc) that <b>do not</b> have Nop-constructor and adds it.
 *
 */
public class JdbcNopCBP extends JavassistClassBytecodeProcessor {

  // interface FQNs
  private List<String> interfaces = new ArrayList<String>();

  /**
   * A class counts only when it, or one of its superclasses, directly declares one of these names.
   * Interfaces inherited through other interfaces are not followed, so PreparedStatement is listed
   * beside Statement.
   */
  public JdbcNopCBP() {
    interfaces.add("java.sql.Connection");
    interfaces.add("java.sql.Statement");
    interfaces.add("java.sql.PreparedStatement");
    interfaces.add("java.sql.ResultSet");
  }

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // make java.sql classes resolvable through the pool for the cp.get(...) calls below
    cp.importPackage("java.sql");

    if (isPatchable(cp, ctClass)) {
      try {
        // A NotFoundException from either lookup, including one for the Nop type itself, sends the
        // class to NopConstructorCBP. A class that already has the Nop constructor is left
        // unchanged.
        CtConstructor c = ctClass.getDeclaredConstructor(cp.get(new String[] { "org.zeroturnaround.javarebel.integration.generic.Nop" }));
        System.out.println("FTF? " + c);
      }
      catch (NotFoundException e) {
        System.out.println("PATCHING " + ctClass.getName());
        NopConstructorCBP.getInstance().process(cp, cl, ctClass);
      }
    }
  }

  /**
   * We're only interested in classes that implement (or extend class that implements) interfaces (Statement etc).
   *
   * NotFoundExceptions are caught, because some classes have unloadable interfaces or superclasses.
   */
  private boolean isPatchable(ClassPool cp, CtClass ctClass) {
    try {
      // Only interfaces declared on this exact class are compared here.
      for (CtClass interf : ctClass.getInterfaces()) {
        if (interfaces.contains(interf.getName())) {
          return true;
        }
      }
    }
    catch (NotFoundException e) {
      // we don't actually care
    }

    try {
      // The recursion stops with false at Object, at a null superclass, or when a superclass
      // cannot be resolved.
      CtClass parent = ctClass.getSuperclass();
      if (parent == null || parent.getName().equals("java.lang.Object"))
        return false;

      return isPatchable(cp, parent);
    }
    catch (NotFoundException e) {
      // we don't actually care
      return false;
    }
  }
}
