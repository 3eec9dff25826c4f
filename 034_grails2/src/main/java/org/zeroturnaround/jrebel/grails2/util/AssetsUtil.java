/*
 * Helpers called from instrumented Grails and asset-pipeline code to redirect asset lookup to
 * source directories when a `RebelServletContext` has rebel URLs. The application base directory
 * is found by walking up from each rebel source directory until a folder with `grails-app/conf`,
 * `application.properties` and no `*GrailsPlugin.groovy` appears. The result is cached per context
 * in a weak map. `patchAssetPaths` collects `assets` directories from the rebel URLs, the base
 * directory and its `target/work/plugins` children, and puts them ahead of the plugin's existing
 * paths. The remaining methods decide the asset path name, disable precompiled assets, and decide
 * whether the 2.0 filter is initialised, all keyed on the presence of rebel URLs and war
 * deployment.
 */
package org.zeroturnaround.jrebel.grails2.util;

import groovy.util.ConfigObject;
import groovy.util.ConfigSlurper;

import java.io.File;
import java.io.FilenameFilter;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import org.codehaus.groovy.grails.commons.GrailsApplication;
import org.codehaus.groovy.grails.plugins.AbstractGrailsPlugin;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.RebelServletContext;
import org.zeroturnaround.javarebel.RebelSource;
import org.zeroturnaround.javarebel.ServletIntegrationFactory;
import org.zeroturnaround.jrebel.grails2.Grails2Reloader;
import org.zeroturnaround.jrebel.grails2.JrGrailsApplication;

public class AssetsUtil {
   
   private static final Logger log = LoggerFactory.getLogger("Grails2");
   
   /**
    * Weak keys let entries disappear once a context is unreachable. A stored null is
    * indistinguishable from a missing key at the lookup, so a context with no base directory is
    * searched again on each call.
    */
   private static Map<RebelServletContext, String> applicationDirByContexts = new WeakHashMap<RebelServletContext, String>();


   /**
    * Returns true only for a `RebelServletContext` with at least one rebel URL; a null or empty
    * URL array, or any other object, gives false.
    */
   public static boolean hasRebelServletContextRebelURLs(Object servletContext) {

      if (servletContext instanceof RebelServletContext) {

          final RebelServletContext rebelServletContext = (RebelServletContext)servletContext;

          final URL[] rebelURLS = ServletIntegrationFactory.getInstance().getRebelURLs(rebelServletContext);

          if (rebelURLS != null && rebelURLS.length > 0) {
            return true;
          }
      }
      return false;
   }

   
   /**
    * When rebel URLs exist, the caller's path is replaced by "jrassets"; otherwise the provided
    * path is returned unchanged.
    */
   public static String interceptAssetPath(String providedPath, Object servletContext) {
      if (hasRebelServletContextRebelURLs(servletContext)) {
         log.info("Changing assets path for servlet context {} because rebel web contexts mappings detected", servletContext);
         return "jrassets";
      } else {
         return providedPath;
      }
   }

   /**
    * Only instrumented applications qualify. Precompiling is switched off by merging a parsed
    * config only when a reloader exists, the application is war-deployed and its context has rebel
    * URLs.
    */
   public static void afterDoWithRuntimeConfiguration(AbstractGrailsPlugin grailsPlugin, GrailsApplication application) {
     if (application instanceof JrGrailsApplication) {

         Grails2Reloader reloader = Grails2Reloader.getInstance();
         if (reloader != null && application.isWarDeployed() && hasRebelServletContextRebelURLs(reloader.getServletContext())) {
              // disable asset-pipeline precompiling
              ConfigObject config = new ConfigSlurper().parse("grails.assets.precompiled = false");
              application.getConfig().merge(config);
         }
     }
   }
  
   
   /**
    * The resulting order is: rebel-URL asset dirs, then base-dir and plugin asset dirs, then the
    * previous values, then the context-root `assets` dir last. For example, old `[a]`, collected
    * `[x, y]` and war dir `w` give `[x, y, a, w]`. The `LinkedHashSet` removes duplicates between
    * the two sources while keeping their order.
    */
   public static void patchAssetPaths(Object assetPaths, Object servletContext) {
       LinkedHashSet<String> filePaths = new LinkedHashSet<String>();
       @SuppressWarnings("unchecked")
       List<String> oldValues = new ArrayList<String>();
       String servletContextAssetPath = null;
       if (servletContext instanceof RebelServletContext) {
           RebelServletContext rebelServletContext = (RebelServletContext)servletContext;
           filePaths.addAll(getAssetPathsFromRebelXml(rebelServletContext));
           filePaths.addAll(getAssetPathsFromServletContext(rebelServletContext));
           // for war deployments also add the assets dir under the context root
           if (Grails2Reloader.getInstance() != null
                && Grails2Reloader.getInstance().isWar()) {
             String contextRootPath = ((RebelServletContext)servletContext).getRealPath("/");
             if (contextRootPath != null
                   && new File(contextRootPath, "assets").exists()) {
                 servletContextAssetPath = new File(contextRootPath, "assets").getPath();
             }
           }
       }    

       // A non-`Collection` `assetPaths` is left untouched. The collection is emptied and refilled
       // so the collected paths come first, because `addAll` alone would append them.
       if (assetPaths instanceof Collection) { 
           @SuppressWarnings("rawtypes") Collection col = (Collection)assetPaths;
           if (!filePaths.isEmpty() || servletContextAssetPath != null) {
              if (!filePaths.isEmpty()) {  
                 oldValues.addAll(col);
                 col.clear();
                 col.addAll(filePaths);
                 col.addAll(oldValues);
              }
              if (servletContextAssetPath != null) {
                  col.add(servletContextAssetPath);
              }
              log.debug("Added {} to asset lookup paths. All paths are {}", filePaths.toString(), col.toString());
           }
       }
   }
   
   /**
    * Takes the application's own `grails-app/assets`, then each plugin directory under
    * `target/work/plugins`. Plugin order follows `listFiles`, which depends on the filesystem.
    */
   private static LinkedHashSet<String> getAssetPathsFromServletContext(RebelServletContext rebelServletContext) {
      // application grails-app/assets and those of plugins under target/work/plugins
      LinkedHashSet<String> filePaths = new LinkedHashSet<String>();
      String baseLocation = getApplicationBaseDir(rebelServletContext);

      if (baseLocation != null && !baseLocation.isEmpty() && new File(baseLocation).exists()) {
        addAssetDirIfExists(filePaths, new File(baseLocation));
        File pluginsDir = new File(new File(new File(new File(baseLocation), "target"), "work"), "plugins");
        if (pluginsDir.exists() && pluginsDir.isDirectory()) {
          for (File subfile : pluginsDir.listFiles()) {
            if (subfile.isDirectory()) {
              addAssetDirIfExists(filePaths, subfile);
            }
          }
        }
      }
      return filePaths;
   }

  private static void addAssetDirIfExists(Set<String> filePaths, File baseDir) {
    File grailsAppDir = new File(baseDir, "grails-app");
    File assetsDir  = new File(grailsAppDir, "assets");
    if (assetsDir.exists() && assetsDir.isDirectory()) {
      addAllSubDirs(filePaths, assetsDir);
    }
  }

   
   /**
    * Acts only on a directory named exactly "assets" and is not recursive. It adds each direct
    * child directory except `META-INF`, then the assets directory itself. For example,
    * `assets/{js, css, META-INF}` yields `js` and `css` in `listFiles` order, followed by
    * `assets`.
    */
   private static void addAllSubDirs(Set<String> filePaths, File baseDir) {
      if (baseDir.exists() && baseDir.isDirectory() && "assets".equals(baseDir.getName())) {
         for (File subfile : baseDir.listFiles()) {
            if (subfile.isDirectory() && !"META-INF".equals(subfile.getName()) && !"META-INF".equals(subfile.getName())) {
               filePaths.add(subfile.getPath());
            }
         }
         filePaths.add(baseDir.getPath());
      }
   }
   
   @SuppressWarnings("unchecked")
   private static LinkedHashSet<String> getAssetPathsFromRebelXml(RebelServletContext rebelServletContext) {
      LinkedHashSet<String> filePaths = new LinkedHashSet<String>();
      // Each rebel URL is turned into a file path. Only URLs whose directory is named `assets`
      // contribute, and URLs that cannot form a URI are skipped.
      final URL[] rebelURLS = ServletIntegrationFactory.getInstance().getRebelURLs(rebelServletContext);
      if (rebelURLS != null) {
        for (int i = 0; i < rebelURLS.length; i++) {
          final URL rebelURL = rebelURLS[i];
          File file = null;
          try {
            file = new File(rebelURL.toURI());
            addAllSubDirs(filePaths, file);
          } catch (URISyntaxException e) {}
        }
      } 
      return filePaths;
   }

   /**
    * A cached location is returned at once; otherwise rebel sources are searched and the result,
    * possibly null, is stored.
    */
   public static String getApplicationBaseDir(RebelServletContext servletContext) {
      // Synchronizing on the shared cache serializes lookups across all contexts.
      synchronized (applicationDirByContexts) {
        String appLocation = applicationDirByContexts.get(servletContext);
        if (appLocation != null) {
          return appLocation;
        }
        if (servletContext instanceof RebelServletContext) {
          RebelServletContext rebelServletContext = (RebelServletContext) servletContext;
          File baseDir = findGrailsAppDir(ServletIntegrationFactory.getInstance().getRebelSources(rebelServletContext));
          if (baseDir != null) {
            log.info("Found grails application base dir {}", baseDir.getAbsolutePath()); 
            appLocation = baseDir.getAbsolutePath();
           }
        }
        applicationDirByContexts.put(servletContext, appLocation);
        return appLocation;
      }
   }

   /**
    * Non-directory sources are skipped, and the first directory source that leads to a base
    * directory wins.
    */
   private static File findGrailsAppDir(RebelSource[] rebelSources) {
      File baseDir = null;
        if (rebelSources != null) {
          for (RebelSource rebelSource : rebelSources) {
              if (rebelSource.isDir()) {
                baseDir = findGrailsAppDir(rebelSource.getDir());
                if (baseDir != null) {
                   return baseDir;
                }
              }
          }
        }
      return baseDir;
   }
   
   /**
    * Walks upward. The directory itself is returned if it qualifies; if it is `grails-app` and its
    * parent qualifies, the parent is returned. Otherwise the search recurses into the parent and
    * gives null at the filesystem root. For example, `/p/app/grails-app/conf` climbs to
    * `/p/app/grails-app` and returns `/p/app`.
    */
   private static File findGrailsAppDir(File dir) {
      
      if (dir != null && dir.isDirectory() && isGrailsAppBaseDir(dir)) {
         // its the base dir
         return dir;
      }
      
      if ("grails-app".equals(dir.getName()) && dir.getParentFile() != null && isGrailsAppBaseDir(dir.getParentFile())) {
         // the dir is the grails-app dir itself
         return dir.getParentFile();
      }

      // check parent
      if (dir.getParentFile() == null) {
         return null;
      } else {
         return findGrailsAppDir(dir.getParentFile());
      }
   }
   
   /**
    * A plugin project has a top-level `*GrailsPlugin.groovy`, so that check keeps plugin roots
    * from being taken as the application base.
    */
   private static Boolean isGrailsAppBaseDir(File dir) {
      boolean result = false;
      if (dir != null && dir.isDirectory() && dir.exists()) {
         File grailsAppDir = new File(dir, "grails-app");
         File confDir = new File(grailsAppDir, "conf");
         File propertiesFile = new File(dir, "application.properties");
         result = grailsAppDir.exists() && grailsAppDir.isDirectory() && confDir.exists() && confDir.isDirectory() && propertiesFile.exists() && propertiesFile.isFile();
         if (result) {
            // no groovy plugin classes under dir
            result = dir.listFiles(new FilenameFilter() {
               
               public boolean accept(File dir, String name) {
                     return name.endsWith("GrailsPlugin.groovy");
               }
            }).length == 0;
         }
      }
      return result;
   }

  public static Boolean init20AssetPipelineFilter() {
    Boolean result = Boolean.FALSE;
    Grails2Reloader reloader = Grails2Reloader.getInstance();
    if (reloader != null) {
      // True only when a reloader exists, it is a war deployment, and its context has no rebel
      // URLs; without a reloader the result is `FALSE`.
      result =  !hasRebelServletContextRebelURLs(reloader.getServletContext()) && reloader.isWar();
    }
    return result;
  }
}
