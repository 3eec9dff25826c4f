/*
 * Rewrites the web app's filter manager so filters from a newly scanned configuration are added to
 * the running one; WebAppCBP's mergeFilters calls into it through RebelFilterManager. Nothing
 * changes unless WebAppConfiguration declares getFilterInfoMap. mergeFilters uses indexOf to find
 * filter names not yet present and appendFilter to add each such mapping, then clearFilterCaches
 * after every append. clearFilterCaches is built to match the chainCache field's type. After init
 * runs, the web app's annotation helper receives its name-space collaborator and metadata.
 */
package org.zeroturnaround.jrebel.websphere.servlet;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;

public class WebAppFilterManagerCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader classLoader, CtClass ctClass) throws Exception {
    cp.importPackage("java.util");
    cp.importPackage("com.ibm.ws.webcontainer.extension");
    cp.importPackage("com.ibm.ws.webcontainer.filter");
    cp.importPackage("com.ibm.ws.webcontainer.webapp");
    cp.importPackage("com.ibm.wsspi.webcontainer");
    cp.importPackage("com.ibm.wsspi.webcontainer.filter");
    cp.importPackage("com.ibm.wsspi.webcontainer.servlet");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");
    cp.importPackage("org.zeroturnaround.jrebel.websphere.servlet");
    cp.importPackage("org.zeroturnaround.jrebel.websphere.ejb");

    if (!isSupportedVersion(cp)) {
    	// WebAppConfiguration has no getFilterInfoMap()
    	return;
    }

    // An instance logger named jrLogger, so that the injected methods below compile against it.
    ctClass.addField(CtField.make("private final Logger jrLogger = LoggerFactory.getLogger(\"WebSphere\");", ctClass));

    // Matches by filter name alone, returning the first index or -1 when no existing mapping has
    // that name.
    ctClass.addMethod(CtMethod.make(
        "private int indexOf(FilterMapping filter) {" +
        "  List filters = webAppConfig.getFilterMappings();" +
        "  for (int i = 0; i < filters.size(); i++) {" +
        "    FilterMapping existing = (FilterMapping) filters.get(i);" +
        "    if (existing.getFilterConfig().getFilterName().equals(filter.getFilterConfig().getFilterName())) {" +
        "      return i;" +
        "    }" +
        "  }" +
        "  return -1;" +
        "}",
        ctClass));

    // Keeps three places in step: the config's mapping list, its name-to-config map, and the
    // manager's own registration via addFilterMapping.
    ctClass.addMethod(CtMethod.make(
        "private void appendFilter(FilterMapping mapping) {" +
        "  IFilterConfig config = mapping.getFilterConfig();" +
        "  jrLogger.infoEcho(\"Adding filter \" + config.getFilterName());" +
        "  webAppConfig.getFilterMappings().add(mapping);" +
        "  webAppConfig.getFilterInfoMap().put(config.getFilterName(), config);" +
        "  this.addFilterMapping(mapping);" +
        "}",
        ctClass));

    // The body depends on the chainCache field: with no field, the method is empty; with the
    // nested ChainCache type, each of the four caches is cleared through CacheCleaner; otherwise
    // clear() is called on each.
    String clearMethodBody = "";
    CtField chainCache = JavassistUtil.getDeclaredField(ctClass, "chainCache");
    if (chainCache == null) {
      LoggerFactory.getLogger("WebSphere").info("older wlp: chainCache missing");
    } else if ("WebAppFilterManager$ChainCache".equals(chainCache.getType().getSimpleName())) {
      // newer wlp
      clearMethodBody =
      		"  ((CacheCleaner) chainCache).jrClearCache();" +
          "  ((CacheCleaner) forwardChainCache).jrClearCache();" +
          "  ((CacheCleaner) includeChainCache).jrClearCache();" +
          "  ((CacheCleaner) errorChainCache).jrClearCache();";
    } else {
      clearMethodBody =
          "  this.chainCache.clear();" +
          "  this.forwardChainCache.clear();" +
          "  this.includeChainCache.clear();" +
          "  this.errorChainCache.clear();";
    }
    ctClass.addMethod(CtMethod.make(
      "private void clearFilterCaches() {" + clearMethodBody + "}",
      ctClass));

    // Example: existing [A], update [A,B] appends only B. A second B in the same update is then
    // found by indexOf and skipped. Caches are cleared after each append so that no stale filter
    // chain is reused.
    ctClass.addMethod(CtMethod.make(
        "public void mergeFilters(Object configToMerge) throws Exception {" +
        "  WebAppConfiguration updates = (WebAppConfiguration) configToMerge;" +
        "  for (Iterator it = updates.getFilterMappings().iterator(); it.hasNext(); ) {" +
        "    FilterMapping mapping = (FilterMapping) it.next();" +
        "    if (indexOf(mapping) == -1) {" +
        "      appendFilter(mapping);" +
        "      clearFilterCaches();" +
        "    }" +
        "  }" +
        "}", ctClass));

    // WebAppCBP's mergeFilters casts filterManager to this interface.
    ctClass.addInterface(cp.get(RebelFilterManager.class.getName()));

    // hand the name space collaborator and component metadata to the annotation helper
    ctClass
      .getDeclaredMethod("init")
      .insertAfter(
        "Object annotationHelper = ReflectionUtil.getFieldValue(webApp, \"annotationHelper\");" +
        "if (annotationHelper != null && annotationHelper instanceof JrAnnotationHelper)" +
        "  ((JrAnnotationHelper)annotationHelper).jrSetMetaData(webApp.getCollaboratorHelper().getWebAppNameSpaceCollaborator(), webApp.getModuleMetaData().getCollaboratorComponentMetaData());");
  }

  /**
   * False when either WebAppConfiguration or its getFilterInfoMap method is missing.
   */
  private boolean isSupportedVersion(ClassPool cp) {
    try {
    	CtClass cfg = cp.get("com.ibm.ws.webcontainer.webapp.WebAppConfiguration");
      cfg.getDeclaredMethod("getFilterInfoMap");
      return true;
    } catch (NotFoundException e) {
      return false;
    }
  }

  @Override
  protected CachingPolicy getCachingPolicy(ClassPool pool, ClassLoader classLoader) {
    // The rewrite branches only on this one check, so the cache key is that single flag.
    return CachingPolicy.keyOnFlags(isSupportedVersion(pool));
  }
}
