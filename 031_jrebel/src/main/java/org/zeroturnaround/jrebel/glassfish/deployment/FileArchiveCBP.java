/*
 * Rewrites a class that declares an entriesCache field so its entries(String) method notices
 * directory changes before trusting its cache. A static map from File to DirWatcher is added to
 * the class, and every containsKey call inside entries first checks the watcher for that key. A
 * changed key is removed from the receiver, an unseen directory gets a watcher, and then the
 * original call runs.
 */
package org.zeroturnaround.jrebel.glassfish.deployment;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;
import org.zeroturnaround.javarebel.watcher.DirWatcher;

public class FileArchiveCBP extends CacheAwareJavassistClassBytecodeProcessor {
  
  public void process(ClassPool cp, ClassLoader cl, final CtClass ctClass) throws Exception {
    // Classes without a declared entriesCache field pass through untouched, so the lookup of
    // entries(String) below only runs where the cache exists.
    if(JavassistUtil.hasDeclaredField(ctClass, "entriesCache")) {
      cp.importPackage("java.io");
      cp.importPackage("java.util");
      // These imports let File, Map, Collections, HashMap and DirWatcher be written by simple name
      // in the source strings compiled below.
      cp.importPackage(DirWatcher.class.getName());
      
      // There is one map per rewritten class, shared by every instance and keyed by the File
      // passed to containsKey.
      ctClass.addField(CtField.make("private static final Map dirwatchers = Collections.synchronizedMap(new HashMap());", ctClass));
      
      // Drop cached entries of directories that changed since they were cached
      ctClass.getDeclaredMethod("entries", cp.get(new String[]{String.class.getName()})).instrument(new ExprEditor() {
        public void edit(MethodCall m) throws CannotCompileException {
          // Any containsKey call in entries matches, whatever its receiver. Removal happens before
          // $proceed, so the original call sees the key gone. A first sighting only registers a
          // watcher through putIfAbsent, so a change is caught on a later call, and keys that are
          // not directories never get a watcher.
          if("containsKey".equals(m.getMethodName())) {
            m.replace(
              "File key = (File) $1;" +
              "DirWatcher dw = (DirWatcher) dirwatchers.get(key);" +
              "if (dw != null && dw.hasChanged()) {" +
              "  $0.remove(key);" +
              "} else if (key.isDirectory()) {" +
              "  dirwatchers.putIfAbsent(key, DirWatcher.make(key, null));" +
              "}" +
              "$_ = $proceed($$);"
            );
          }
        }
      });
    }
  }
}
