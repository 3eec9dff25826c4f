/*
 * Marks a polling directory watcher as JrPollingDirectoryWatcher and gives it a checkForChanges
 * method, so a caller can trigger a scan whenever it chooses. The scan and the guarded put in
 * cacheFilesForDirectory work as in the self-scanning branch of DirectoryWatcherCBP.
 */
package org.zeroturnaround.jrebel.grails2.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.jrebel.grails2.JrPollingDirectoryWatcher;

public class PollingDirectoryWatcherCBP extends CacheAwareJavassistClassBytecodeProcessor {

   public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
      cp.importPackage("org.codehaus.groovy.grails.compiler");
      cp.importPackage("java.util");
      cp.importPackage("java.io");
      cp.importPackage("org.zeroturnaround.javarebel");
      cp.importPackage("org.zeroturnaround.jrebel.grails2");
      
      // interface is added checkForChangesMethod is included
      ctClass.addInterface(cp.get(JrPollingDirectoryWatcher.class.getName()));
      
      // add checkForChanges() implementation
      ctClass.addMethod(CtNewMethod.make("public void checkForChanges() " +
             " { " + 
             " checkForNewFiles(); " + 
             " Iterator iter = this.lastModifiedMap.keySet().iterator(); " +
            "           while(iter.hasNext()) { " +
            "              File file = (File)iter.next(); " +
            "              Long currentLastModified = new Long(file.lastModified()); " +
            "              Long cachedTime = (Long)(lastModifiedMap.get(file)); " +
            "              if (currentLastModified.longValue() > cachedTime.longValue()) { " +
            "                 lastModifiedMap.put(file, currentLastModified); " +
            "                 fireOnChange(file); " +
            "              } " +
            "           } " + 
           "  }", ctClass));
      
      // Inside cacheFilesForDirectory, a put into lastModifiedMap for a file already present is
      // skipped and yields null. Recaching therefore cannot overwrite a stored timestamp before
      // checkForChanges compares it.
      ctClass.getDeclaredMethod("cacheFilesForDirectory").instrument(new ExprEditor() {
         
         public void edit(MethodCall m) throws CannotCompileException {
            if ("put".equals(m.getMethodName())) {
               m.replace("{ " +
                     "if ($0 != lastModifiedMap || $0.get($1) == null) { $_ = $proceed($$); } " +
                     "else { $_ = null; } }");
            }
            
         }
      });
      
   }
}
