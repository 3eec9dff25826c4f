/*
 * Uses Javassist to rewrite a loaded class so that it implements RebelApplication, adding a change
 * watcher, an EJB reloader built on that watcher, and a list of child applications. The added
 * methods expose the watcher and reloader and tear everything down on shutdown, children first.
 */
package org.zeroturnaround.jrebel.websphere.common;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;

public abstract class RebelApplicationCBP {

  public static void patchRebelApplicationCommon(ClassPool cp, CtClass ctClass)
      throws NotFoundException, CannotCompileException {

    cp.importPackage("java.util");
    
    // These imports let the method and field source strings below use short names such as
    // WasChangeWatcher, EJBReloader, List and Iterator.
    cp.importPackage("org.zeroturnaround.jrebel.websphere.common");
    cp.importPackage("org.zeroturnaround.jrebel.websphere.ejb");
    cp.importPackage("org.zeroturnaround.jrebel.websphere.util");

    ctClass.addInterface(cp.get(RebelApplication.class.getName()));
    ctClass.addField(CtField.make("private WasChangeWatcher watcher = new WasChangeWatcher(this);", ctClass));
    // Added after the watcher field because its initializer passes that field to the reloader.
    ctClass.addField(CtField.make("private EJBReloader ejbReloader = new EJBReloader(this, watcher);", ctClass));

    ctClass.addField(CtField.make("private final List children = new ArrayList();", ctClass));
    ctClass.addMethod(CtMethod.make("public EJBReloader getReloader() {" + "  return ejbReloader;" + "}", ctClass));
    ctClass.addMethod(CtMethod.make("public WasChangeWatcher getChangeWatcher() {" + "  return watcher;" + "}",
        ctClass));
    
    // Each child is shut down and removed through the iterator, so the list is empty afterwards;
    // the null check makes a repeated call skip destroy.
    ctClass.addMethod(CtMethod.make("public void jrShutDown() {"
        +"  for (Iterator it = children.iterator(); it.hasNext();){"
        +"    RebelApplication ra = (RebelApplication)it.next();"
        +"    ra.jrShutDown();"
        +"    it.remove();"
        +"  }"
        +"  if (ejbReloader != null)"
        +"    ejbReloader.destroy();"
        +"  ejbReloader = null;"
        +"  watcher = null;"
        +"}", ctClass));

    ctClass.addMethod(CtMethod.make("public void jrAddChild(RebelApplication child) {"
        + "  children.add(child);"
        + "}", ctClass));
    
    ctClass.addMethod(CtMethod.make("public boolean isReloadable() {" + "  return true;" + "}", ctClass));

  }
}
