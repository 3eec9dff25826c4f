/*
 * Redirects a CDI archive's URL by rewriting its (BeanArchiveService, ClassLoader, Map)
 * constructor. The added local jrMappedURL is filled from CdiArchiveUtil.getMappedURL right after
 * getBeanArchiveInformation. Later archive, toExternalForm and FoundClasses creations in that
 * constructor then use it. While it is null, every edited call runs unchanged, so the mapping
 * applies only to calls made after getBeanArchiveInformation.
 */
package org.zeroturnaround.jrebel.openwebbeans.cbp;

import java.net.URL;
import java.util.Map;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.bundled.javassist.expr.NewExpr;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class CdiArchiveCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, final CtClass ctClass) throws Exception {
    cp.importPackage("org.zeroturnaround.jrebel.openwebbeans.util.CdiArchiveUtil");
    try {
      CtClass[] constructorParams = { cp.get("org.apache.webbeans.spi.BeanArchiveService"),
          cp.get(ClassLoader.class.getName()), cp.get(Map.class.getName()) };
      CtConstructor constructor = ctClass.getDeclaredConstructor(constructorParams);
      // Initialised at the start so every edited expression reads a defined local.
      constructor.addLocalVariable("jrMappedURL", cp.get(URL.class.getName()));
      constructor.insertBefore("jrMappedURL = null;");
      constructor.instrument(new ExprEditor() {
        @Override
        public void edit(MethodCall m) throws CannotCompileException {
          if ("getBeanArchiveInformation".equals(m.getMethodName())) {
            m.replace("$_ = $proceed($$);" + "jrMappedURL = CdiArchiveUtil.getMappedURL($1);");

          } else if ("archive".equals(m.getMethodName())) {
            // Keeps the first argument and substitutes the mapped URL as the second.
            m.replace("if (jrMappedURL == null) $_ = $proceed($$);" + "else $_ = $proceed($1, jrMappedURL);");

          } else if ("toExternalForm".equals(m.getMethodName())) {
            // Matches any toExternalForm call in the constructor, not only one on the archive URL.
            m.replace("if (jrMappedURL == null) $_ = $proceed($$);" + "else $_ = jrMappedURL.toExternalForm();");
          }
        }

        @Override
        public void edit(NewExpr e) throws CannotCompileException {
          // Matched by substring of the class name; the replacement assumes a four-argument
          // constructor whose second argument is the URL.
          if (e.getClassName().contains("FoundClasses")) {
            e.replace("if (jrMappedURL == null) $_ = $proceed($$);"
                + "else $_ = $proceed($1, jrMappedURL, $3, $4);");
          }
        }
      });
    } catch (NotFoundException e) {
      // The constructor or one of its parameter types is absent; leave the class unchanged.
    }
  }

}
