/*
 * Patches the PicketLink extension class as it loads: leaf constructors gain a framework-version
 * report, and installIdentityBean returns early once an identity bean definition is already set.
 * Nothing is patched when the CDI AfterBeanDiscovery type is not visible to the pool, and the
 * cache key uses that same check.
 */
package org.zeroturnaround.jrebel.picketlink.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.javarebel.integration.support.CBPs;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class PicketLinkExtensionCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass)
      throws Exception {

    // only applies when the CDI AfterBeanDiscovery API is available
    if (!hasAfterBeanDiscoveryClass(cp)) {
      return;
    }

    // Lets the inserted source name VersionStats and the version classes without package prefixes.
    cp.importPackage("org.zeroturnaround.javarebel.util");

    CBPs.process(cp, ctClass).insertAfterLeafCtors("new VersionStats(\"picketlink\", " 
        + " new MajorMinorOnlyFrameworkVersion(" 
        + "    new MavenVersionDetector(getClass(), \"org.picketlink\", \"picketlink-impl\") " 
        + " )).report();");

    // With this guard, a repeated call keeps the existing definition instead of installing
    // another; Javassist throws if the method is missing.
    ctClass.getDeclaredMethod("installIdentityBean").insertBefore("if (this.identityBeanDefinition != null) { " + " return;" + "}");
  }

  private boolean hasAfterBeanDiscoveryClass(ClassPool cp) {
    return cp
        .getOrNull("javax.enterprise.inject.spi.AfterBeanDiscovery") != null;
  }

  @Override
  protected CachingPolicy getCachingPolicy(ClassPool cp, ClassLoader cl) {
    // Keying on the same flag keeps patched and unpatched results from sharing one cache entry.
    return CachingPolicy.keyOnFlags(hasAfterBeanDiscoveryClass(cp));
  }
}
