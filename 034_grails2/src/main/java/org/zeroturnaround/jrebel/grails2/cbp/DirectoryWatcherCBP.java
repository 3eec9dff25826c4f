/*
 * Rewrites a directory watcher class so it implements JrPollingDirectoryWatcher and can be asked
 * to check for file changes on demand. process picks a strategy by probing for a
 * directoryWatcherDelegate field. When the field is present, constructors are steered to load the
 * polling watcher, and checkForChanges forwards to the delegate. When it is absent, the class
 * scans lastModifiedMap itself. Package imports are registered first because the injected source
 * uses short names such as Iterator, File and Logger.
 */
package org.zeroturnaround.jrebel.grails2.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.jrebel.grails2.JrPollingDirectoryWatcher;

public class DirectoryWatcherCBP extends CacheAwareJavassistClassBytecodeProcessor {

   /**
    * Javassist compiles injected source against the ClassPool imports, so these calls must come
    * before every make, replace or insert below.
    */
   public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
      cp.importPackage("org.codehaus.groovy.grails.compiler");
      cp.importPackage("java.util");
      cp.importPackage("java.io");
      cp.importPackage("org.zeroturnaround.jrebel.grails2");
      cp.importPackage("org.zeroturnaround.javarebel");
      
      // check existence of a directoryWatcherDelegate field 
      try {
         // The lookup is only a probe: NotFoundException means the field is absent, which selects
         // the self-scanning variant.
         ctClass.getDeclaredField("directoryWatcherDelegate");
         implementFor24(cp, ctClass);
      } catch (NotFoundException e) {
         implementFor23(cp, ctClass);
      }
   }

   /**
    * checkForChanges first picks up new files, then compares each cached timestamp with
    * File.lastModified and only fires fireOnChange when the file is newer. For example, cached
    * 1000 and current 1500 fires once and stores 1500; a second call with no edit sees 1500 > 1500
    * as false and fires nothing.
    */
   private void implementFor23(ClassPool cp, CtClass ctClass)
      throws CannotCompileException, NotFoundException {
      // add JrPollingDirectoryWatcher interface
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
      
      // A put into lastModifiedMap is skipped when the file already has an entry, so re-caching a
      // directory cannot overwrite a stored timestamp and swallow a change that checkForChanges
      // has not yet seen. Puts into other maps, and first entries, proceed unchanged; a skipped
      // put yields null.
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
   
   /**
    * Any Class.forName request for WatchServiceDirectoryWatcher made in a constructor is
    * redirected to PollingDirectoryWatcher, so the delegate is a polling watcher. The added
    * checkForChanges forwards to the delegate when it implements JrPollingDirectoryWatcher and
    * otherwise only logs an error naming the delegate's class.
    */
   private void implementFor24(ClassPool cp, CtClass ctClass) throws CannotCompileException, NotFoundException {
      
      CtConstructor constructors[] = ctClass.getDeclaredConstructors();
      for (int i = 0; i < constructors.length; i++) {
         constructors[i].instrument(new ExprEditor() {
            public void edit(MethodCall m) throws CannotCompileException {
               // Other forName arguments pass through unchanged via $proceed($$).
               if ("forName".equals(m.getMethodName())) {
                  m.replace("{" +
                     "if (\"org.codehaus.groovy.grails.compiler.WatchServiceDirectoryWatcher\".equals($1)) {" +
                     "$_ = $proceed(\"org.codehaus.groovy.grails.compiler.PollingDirectoryWatcher\");" +
                     "} else { $_ = $proceed($$); }}");
               }
            }
         });
      }
      
      // implement JrPollingDirectoryWatcher
      ctClass.addInterface(cp.get(JrPollingDirectoryWatcher.class.getName()));
      
      // add checkForChanges() implementation
      ctClass.addMethod(CtNewMethod.make("public void checkForChanges() " +
            " { " + 
            " if (directoryWatcherDelegate instanceof JrPollingDirectoryWatcher) { " +
            "    ((JrPollingDirectoryWatcher)directoryWatcherDelegate).checkForChanges(); " +
            " } else { " +
            " Logger log = LoggerFactory.getInstance().productPrefix(\"Grails2\");" + 
            " log.errorEcho(\"Delegate class '\" + directoryWatcherDelegate.getClass().getName() + \"' if not instance of JrPollingDirectoryWatcher \"); " +
            " } " +
           "}", ctClass));
   }
}
