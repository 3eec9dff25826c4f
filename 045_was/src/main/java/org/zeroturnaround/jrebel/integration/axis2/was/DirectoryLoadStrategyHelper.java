/*
 * Redirects lookups of files under a deployed application path to alternate source directories
 * that RebelXmlIntegrationFactory reports for that path, split into class-path sources and web
 * sources. The redirect only happens while the REBEL_SCAN_KEY marker is active in MonitorUtil.
 * Callers bracket work with enterRebelScan and exitRebelScan, and outside that bracket each lookup
 * returns null. Every lookup first passes shouldKeepOriginalPath, then reads the factory through
 * one of three synchronized maps keyed by the original File. Null results are memoized as well as
 * non-null ones, so a path with no sources is not queried again once stored.
 */
package org.zeroturnaround.jrebel.integration.axis2.was;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.RebelSource;
import org.zeroturnaround.javarebel.RebelXmlIntegrationFactory;
import org.zeroturnaround.javarebel.StopWatch;
import org.zeroturnaround.javarebel.integration.util.MonitorUtil;

public class DirectoryLoadStrategyHelper {
  private static final Logger jrLogger = LoggerFactory.getLogger("WebSphere-Axis2");

  /**
   * Key under which MonitorUtil tracks whether a scan is in progress; enterRebelScan and
   * exitRebelScan toggle it.
   */
  public static final String REBEL_SCAN_KEY = "DirectoryLoadStrategyImpl.rebelScan";
  
  /**
   * Combined class-path and web sources per original path, filled by getRebelDirs; synchronized
   * wrappers allow the lookups to be called from several threads.
   */
  private final Map<File, List<RebelSource>>  cacheForClassesAndWeb = Collections.synchronizedMap(new HashMap<File, List<RebelSource>>());
  /**
   * Class-path source directories per original path, including stored nulls.
   */
  private final Map<File, File[]>  cacheForClasses = Collections.synchronizedMap(new HashMap<File, File[]>());
  /**
   * Web source directories per original path, including stored nulls.
   */
  private final Map<File, File[]>  cacheForWeb = Collections.synchronizedMap(new HashMap<File, File[]>());
  
  /**
   * Mutates realUris in place, e.g. "com/a/B.class" becomes "WEB-INF/classes/com/a/B.class" when
   * the flag is set. Unlike the lookups, this runs whatever the scan state.
   */
  public void fakeUrisFromRebelUris(Set<String> realUris,Set<String> rebelUris,boolean addWebInfClassesPrefix){
    if( addWebInfClassesPrefix ){
      for (Iterator iterator = rebelUris.iterator(); iterator.hasNext();) {
        String rebelUri = (String) iterator.next();
        realUris.add("WEB-INF/classes/"+rebelUri);
      }
    }else{
      realUris.addAll(rebelUris);
    }
  }
  
  /**
   * Tries relativeUri under each source directory of orig, class-path sources first, and returns
   * the first existing file's path. For example, with source /ws/classes and relativeUri
   * "META-INF/x.xml", it returns /ws/classes/META-INF/x.xml if that exists. Archive names (.jar,
   * .ear, .war), null arguments or no active scan give null.
   */
  public String getRebelFileIfExists(final String orig,final String relativeUri){
    // Stopped in finally so the timing is recorded on every return path.
    StopWatch sw = jrLogger.createStopWatch("DirectoryLoadStrategyHelper#getRebelFileIfExists");
    try {
      if( relativeUri != null && orig != null && isRebelScan() ){
        if( !relativeUri.endsWith(".jar") && !relativeUri.endsWith(".ear") && !relativeUri.endsWith(".war")){
          List<RebelSource> files = getRebelDirs(new File(orig));
          if( files != null ){
            for (Iterator iterator = files.iterator(); iterator.hasNext();) {
              RebelSource rebelSource = (RebelSource) iterator.next();
              File f = new File(rebelSource.getDir(),relativeUri);
              if( f.exists() ){
                return f.getPath();
              }
            }
          }
        }
      }
    } finally {
      sw.stop();
    }
    return null;
  }

  /**
   * Same search as getRebelFileIfExists, but returns the source directory holding the match, for
   * use as a new base. While a scan is active, relativeUri and orig are used without null checks,
   * so both must be non-null.
   */
  public String getRebelBaseIfExists(String orig,String relativeUri){
    StopWatch sw = jrLogger.createStopWatch("DirectoryLoadStrategyHelper#getRebelBaseIfExists");
    try {
      if( isRebelScan() && !relativeUri.endsWith(".jar") && !relativeUri.endsWith(".ear") && !relativeUri.endsWith(".war")){
        List<RebelSource> files = getRebelDirs(new File(orig));
        if( files != null ){
          for (Iterator iterator = files.iterator(); iterator.hasNext();) {
            RebelSource rebelSource = (RebelSource) iterator.next();
            File f = new File(rebelSource.getDir(),relativeUri);
            if( f.exists() ){
              return rebelSource.getDir().getPath();
            }
          }
        }
      }
    } finally {
      sw.stop();
    }
    return null;
  }

  /**
   * Returns true (leave the path alone) when no scan is active, orig is null or ends in .ear, or
   * orig lies under both a wstemp and an installExtract folder, e.g.
   * .../wstemp/x/installExtract/app.war.
   */
  private boolean shouldKeepOriginalPath(File orig) {
    // some sanity checks to not attempt to redirect *.ear deployments or extracted install paths
    if (!isRebelScan()) {
      return true;
    } else if (orig == null || orig.getName().endsWith(".ear")
            || (containsFolderName(orig, "wstemp") && containsFolderName(orig, "installExtract"))) {
      jrLogger.trace("Ignoring path that shouldn't be replaced: {}", orig);
      return true;
    } else {
       return false;
    }

  }

  /**
   * Matches only a whole path segment: "/a/wstemp/b" contains "wstemp", but "/a/wstemp2/b" and a
   * path ending in "wstemp" do not.
   */
  private boolean containsFolderName(File orig, String folder) {
    return orig.getPath().contains(File.separator+folder + File.separator);
  }

  public File[] getRebelClasspaths(File orig){
    if( shouldKeepOriginalPath(orig)){
      return null;
    }
    // containsKey rather than a null check on get, so a cached null also skips the factory call.
    if(cacheForClasses.containsKey(orig)){
      return cacheForClasses.get(orig);
    }
    // Each source is reduced to its directory; a null from the factory is cached as null rather
    // than as an empty array.
    RebelSource[] classes = RebelXmlIntegrationFactory.getInstance().getRebelClassPathSources(orig);
    File[] result = null;
    if(classes != null) {
      List<File> r = new ArrayList<File>();
      for(RebelSource source : classes) {
        r.add(source.getDir());
      }
      result = r.toArray(new File[]{});
    }
    cacheForClasses.put(orig, result);
    return result;
  }

  /**
   * Mirror of getRebelClasspaths using web sources and cacheForWeb.
   */
  public File[] getRebelWebPaths(File orig){
    if( shouldKeepOriginalPath(orig)){
      return null;
    }
    if(cacheForWeb.containsKey(orig)){
      return cacheForWeb.get(orig);
    }
    RebelSource[] classes = RebelXmlIntegrationFactory.getInstance().getRebelWebSources(orig);
    File[] result = null;
    if(classes != null) {
      List<File> r = new ArrayList<File>();
      for(RebelSource source : classes) {
        r.add(source.getDir());
      }
      result = r.toArray(new File[]{});
    }
    cacheForWeb.put(orig, result);
    return result;
  }
  
  /**
   * Class-path sources come before web sources, so the searches in getRebelFileIfExists,
   * getRebelBaseIfExists and getFittingBaseFor prefer class-path directories. Returns an empty
   * list when the factory reports neither kind, and null only when shouldKeepOriginalPath says so.
   */
  private List<RebelSource> getRebelDirs(File orig){
    if( shouldKeepOriginalPath(orig)){
      return null;
    }
    if(cacheForClassesAndWeb.containsKey(orig)){
      return cacheForClassesAndWeb.get(orig);
    }
    RebelSource[] classes = RebelXmlIntegrationFactory.getInstance().getRebelClassPathSources(orig);
    RebelSource[] web = RebelXmlIntegrationFactory.getInstance().getRebelWebSources(orig);
    List<RebelSource> result = new ArrayList<RebelSource>();
    if(classes != null) {
      result.addAll(Arrays.asList(classes));
    }
    if(web != null) {
      result.addAll(Arrays.asList(web));
    }
    cacheForClassesAndWeb.put(orig, result);
    return result;
  }
  
  /**
   * Strips the 16-character "WEB-INF/classes/" prefix, e.g. "WEB-INF/classes/a/B.class" becomes
   * "a/B.class", and looks it up under each class-path source directory. It returns the first
   * existing file's absolute path. Arguments shorter than the prefix make substring throw.
   */
  public String getRebelFile(File webInfClasses,String relativeUriWithWebInfClasses) throws IOException{
    StopWatch sw = jrLogger.createStopWatch("DirectoryLoadStrategyHelper#getRebelFile");
    try {
      if( shouldKeepOriginalPath(webInfClasses)){
        return null;
      }
      
      File[] srcs = getRebelClasspaths(webInfClasses);
      if( srcs != null ){
        String remainingPart = relativeUriWithWebInfClasses.substring("WEB-INF/classes/".length());
        for (int i = 0; i < srcs.length; i++) {
          File f = srcs[i];
          // Null directory entries are skipped rather than resolved against the working directory.
          if( f != null ){
            File rebelFile = new File(f,remainingPart);
            if( rebelFile.exists() ){
              return rebelFile.getAbsolutePath();
            }
          }
        }
      }
    } finally {
      sw.stop();
    }
    return null;
  }

  /**
   * Returns the source directory of proposedBase that is an ancestor of f. For example, with
   * sources [/ws/classes, /ws/web] and f /ws/web/css/a.css, the walk reaches /ws/web and returns
   * it. The outer loop follows source order, so the first listed ancestor wins.
   */
  public String getFittingBaseFor(File f, String proposedBase) {
    StopWatch sw = jrLogger.createStopWatch("DirectoryLoadStrategyHelper#getFittingBaseFor");
    try {
      List<RebelSource> bases = getRebelDirs(new File(proposedBase));
      if(bases == null) {
        return null;
      }
      File file;
      try {
        // Canonical form resolves ".." and links so the comparison with source directories can
        // match; if that fails, the absolute form is compared unresolved.
        file = f.getCanonicalFile();
      }
      catch (IOException e) {
        file = f.getAbsoluteFile();
      }
      for (RebelSource base: bases) {
        for (File parentFile = file; parentFile != null; parentFile = parentFile.getParentFile()) {
          // File.equals compares pathnames, so a source directory must be written in the same form
          // as the ancestor to match.
          if (base.getDir().equals(parentFile)) {
            return base.getDir().getAbsolutePath();
          }
        }
      }
      return null;
    } finally {
      sw.stop();
    }
  }

  /**
   * Must be paired with exitRebelScan; only between the two calls do the lookups redirect.
   */
  public static void enterRebelScan(){
    MonitorUtil.enter(REBEL_SCAN_KEY);
  }
  
  public static void exitRebelScan(){
    MonitorUtil.exit(REBEL_SCAN_KEY);
  }
  
  public static boolean isRebelScan(){
    return MonitorUtil.isActive(REBEL_SCAN_KEY);
  }

}
