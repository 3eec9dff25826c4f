package org.zeroturnaround.jrebel.grails2.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.bundled.javassist.expr.NewExpr;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;
import org.zeroturnaround.jrebel.grails2.util.Grails2Util;

/*
 * Hooks DefaultGrailsPlugin so that changes to class files matching the plugin's
 * watched locations are reported as interesting to the plugin.
 */
public class DefaultGrailsPluginCBP extends JavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("org.grails.core.legacy.LegacyGrailsApplication"); 
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("java.util");
    
    // Capture class file watch patterns next to the plugin's base location patterns
    augmentWatchPatterns(ctClass);
    
    // Fall back to the captured class file patterns when the original hasInterestInChange() says no
    addHasInterestInChangeMethod(ctClass);
    
    // Drop the GroovyClassLoader wrapping in beans() and let Grails2Util fix up its result
    instrumentBeansMethod(ctClass);
    
    // Notify Grails2Util after the runtime configuration is done
    instrumentDoWithRuntimeConfiguration(ctClass);
  }
  
  /*
   * Collects class file patterns for each base location pattern into a temporary list,
   * and turns them into the watched resource patterns when the change listener is evaluated.
   */
  void augmentWatchPatterns(CtClass ctClass) throws CannotCompileException, NotFoundException {
    // The temporary list fills up as base location patterns are added; the other list holds the
    // converted patterns that hasInterestInChange consults.
    ctClass.addField(CtField.make("private List _jrWatchedResourcePatternsTmp = new ArrayList();", ctClass));
    ctClass.addField(CtField.make("private List _jrWatchedResourcePatterns = new ArrayList();", ctClass));
    
    // Every call appends class file patterns derived from its third argument to the temporary
    // list.
    ctClass.getDeclaredMethod("addBaseLocationPattern").insertAfter(
        "{ " +
        Grails2Util.class.getName() + ".addClassFilePattern(_jrWatchedResourcePatternsTmp, $3);" +
        "}"
        );
    ctClass.getDeclaredMethod("evaluateOnChangeListener").instrument(new ExprEditor() {
      @Override
      public void edit(MethodCall m) throws CannotCompileException {
        if ("getWatchPatterns".equals(m.getMethodName())){
          // The collected list goes through the same getWatchPatterns conversion; reassigning and
          // then clearing means each evaluation keeps only the patterns gathered since the
          // previous one.
          m.replace("{" +
              "  $_ = $proceed($$);" +
              "  _jrWatchedResourcePatterns = $proceed(_jrWatchedResourcePatternsTmp);" +
              "  _jrWatchedResourcePatternsTmp.clear();" +
              "}");
        }
      }
    });
  }
  
  /*
   * The original hasInterestInChange() is moved to jrHasInterestInChange(); if it returns false,
   * Grails2Util checks the change against the watched class file patterns.
   */
  void addHasInterestInChangeMethod(CtClass ctClass) throws NotFoundException, CannotCompileException {
    CtMethod hasInterestInChangeMethod = ctClass.getDeclaredMethod("hasInterestInChange");
    // The copy is taken before setBody, so the original logic stays callable under the new name.
    ctClass.addMethod(CtNewMethod.copy(hasInterestInChangeMethod, "jrHasInterestInChange", ctClass, null));
    // A true result from the original logic is returned unchanged; the pattern check runs only
    // when it says false.
    hasInterestInChangeMethod.setBody(
        "{" +
        "  boolean originalResult = jrHasInterestInChange($$);" +
        "  if (!originalResult) {" +
        "    return " + Grails2Util.class.getName() + ".hasInterestInChange(originalResult, this, _jrWatchedResourcePatterns, $1);" +
        "  } " +
        "    return originalResult;" +
        "  " +
        "}");
  }
  
  /*
   * Passes the plugin and its application to Grails2Util after doWithRuntimeConfiguration().
   */
  void instrumentDoWithRuntimeConfiguration(CtClass ctClass) throws NotFoundException, CannotCompileException {
    // insertAfter runs only on normal return, so Grails2Util is not notified if
    // doWithRuntimeConfiguration throws.
    ctClass.getDeclaredMethod("doWithRuntimeConfiguration").insertAfter(
        "{" +
        Grails2Util.class.getName() + ".afterDoWithRuntimeConfiguration(this, application);" +
        "}"
        ); 
  }
  
  /*
   * In beans(), a new GroovyClassLoader is replaced by its first constructor argument,
   * and the result is passed to Grails2Util.fixDomainClassGrailsPluginScopingBug().
   */
  void instrumentBeansMethod(CtClass ctClass) throws NotFoundException, CannotCompileException {
    ExprEditor exprEditor = new ExprEditor() {
      @Override
      public void edit(NewExpr e)
          throws CannotCompileException {
        if ("groovy.lang.GroovyClassLoader".equals(e.getClassName())) {
          // The first constructor argument is used in place of the new loader, so no extra
          // GroovyClassLoader is created; that argument must fit wherever the new loader was used.
          e.replace("{ $_ = $1; }");
        } 
      }
    };
    CtMethod beansMethod = ctClass.getDeclaredMethod("beans");
    beansMethod.instrument(exprEditor);
    // Runs only on normal return, with $_ holding the value beans() returns.
    beansMethod.insertAfter(
        "{" + Grails2Util.class.getName() + ".fixDomainClassGrailsPluginScopingBug($0, $_);}"
    );
  }

}
