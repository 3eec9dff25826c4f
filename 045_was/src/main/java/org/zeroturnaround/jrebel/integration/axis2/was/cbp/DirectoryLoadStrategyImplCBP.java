/*
 * Instruments a directory-based archive load strategy so that files in rebel classpath and web
 * path directories take part in scanning, URI building and stream lookup. Each instance gets a
 * jrHelper field, and every injected snippet calls it to map an archive location to its rebel
 * directories. collectFilesFromBinaries and getFiles gain rebel files, which replace entries with
 * the same URI in getFiles. getURIFrom and makeRelative are adjusted so that rebel files get URIs
 * relative to their rebel base. basicGetInputStream tries rebel locations before the usual ones.
 * Two static helpers generate the repeated iteration and URI-logging source.
 */
package org.zeroturnaround.jrebel.integration.axis2.was.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;

public class DirectoryLoadStrategyImplCBP extends CacheAwareJavassistClassBytecodeProcessor {

  /**
   * This is source text for a logger expression, spliced into the snippets below. It compiles only
   * because org.zeroturnaround.javarebel is imported into the pool.
   */
  private static final String log = "LoggerFactory.getLogger(\"WebSphere-Axis2\")";

  public void process(ClassPool cp, ClassLoader classLoader, CtClass ctClass) throws Exception {
    // The imports must be in place before any instrument or insert call compiles a snippet that
    // uses the short names.
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");
    cp.importPackage("java.io");
    cp.importPackage("java.util");
    cp.importPackage("org.zeroturnaround.jrebel.integration.axis2.was");

    // The initializer runs at construction, so the helper exists before any instrumented method
    // uses it. The field must be added before the snippets that reference jrHelper are compiled.
    ctClass.addField(CtField.make("private final DirectoryLoadStrategyHelper jrHelper = new DirectoryLoadStrategyHelper();", ctClass));

    CtMethod collectFilesFromBinaries = ctClass.getDeclaredMethod("collectFilesFromBinaries");

    // Only calls named addNextFromBinariesDirectory or addFilesFromBinariesFile inside
    // collectFilesFromBinaries are replaced; every other call is left as it is.
    ExprEditor editor = new ExprEditor() {
      public void edit(MethodCall m) throws CannotCompileException {
        if (m.getMethodName().equals("addNextFromBinariesDirectory")) {
          // In this replacement $3 is the result list and $4 the URI set of the replaced call.
          // Each rebel classpath dir of the binaries file is scanned into fresh lists under the
          // fixed prefix WEB-INF/classes. Those files reach $3 before the replaced call runs with
          // its own arguments, so rebel files come first. logResult limits the info log to calls
          // that had rebel dirs.
          m.replace(
                  // Files from the rebel classpaths are added first, if there are any.
                  "File archiveBinaries = this.getArchiveBinariesFile();" +
                  "File[] rebelFiles = jrHelper.getRebelClasspaths(archiveBinaries);" +
                  "boolean logResult = false;" +
                  // The original call still runs afterwards.
                  "if (rebelFiles != null) {" +
                  "  logResult = true;" +
                  "  List rebelResults = new ArrayList();" +
                  "  HashSet rebelUris = new HashSet(); " +
                  "   for (int i = 0; i < rebelFiles.length; i++) { "+
                  "    $proceed(\"WEB-INF/classes\", rebelFiles[i], rebelResults, rebelUris); " +
                  "  } " +
                  "  jrHelper.fakeUrisFromRebelUris($4, rebelUris, false); " +
                  "  " + forEachFileIn("rebelResults", "it", "file",
                  "    $3.add(file); " +
                  "  ") +
                  "}" +
                  "$proceed($$);" +
                  "if (logResult && " + log + ".isInfoEnabled()) { " +
                  "  " + collectFileUrisToStringBuilder("strb", "$3") + "  " + log +
                  ".info(\"'collectFilesFromBinaries+addNextFromBinariesDirectory' scan found files: {}\", strb.toString());" +
                  "}");
        } else if (m.getMethodName().equals("addFilesFromBinariesFile")) {
          // Here $2 is the result list and $3 the URI set. The base is getResolvedBinariesFile,
          // and a name ending in .war turns on a WEB-INF/classes/ prefix for both the URI and the
          // original URI of each rebel file, for example com/a/B.class becomes
          // WEB-INF/classes/com/a/B.class. The same flag goes to fakeUrisFromRebelUris.
          m.replace(
                  // Files from the rebel classpaths are added first, if there are any.
                  "File archiveBinaries = this.getResolvedBinariesFile();" +
                  "boolean addWebInfClassesPrefix = archiveBinaries.getName().endsWith(\".war\"); " +
                  "File[] rebelFiles = jrHelper.getRebelClasspaths(archiveBinaries);" +
                  "boolean logResult = false;" +
                  // The original call still runs afterwards.
                  "if (rebelFiles != null) {" +
                  "  logResult = true;" +
                  "  List rebelResults = new ArrayList();" +
                  "  HashSet rebelUris = new HashSet(); " +
                  "   for (int i = 0; i < rebelFiles.length; i++) { "+
                  "    $proceed(rebelFiles[i], rebelResults, rebelUris); " +
                  "  } " +
                  "  jrHelper.fakeUrisFromRebelUris($3, rebelUris, addWebInfClassesPrefix); " +
                  "  " + forEachFileIn("rebelResults", "it", "file",
                  "    if (addWebInfClassesPrefix) { " +
                  "      file.setURI(\"WEB-INF/classes/\" + file.getURI()); "+
                  "      file.setOriginalURI(\"WEB-INF/classes/\" + file.getOriginalURI()); "+
                  "    } " +
                  "    $2.add(file); " +
                  "  ") +
                  "}" +
                  "$proceed($$);" +
                  "if (logResult && " + log + ".isInfoEnabled()) { " +
                  "  " + collectFileUrisToStringBuilder("strb", "$2") + "  " + log +
                  ".info(\"'collectFilesFromBinaries+addFilesFromBinariesFile' scan found files: {}\", strb.toString());" +
                  "}");
        }
      }
    };
    // Applies the edits. Calls written inside the replacement snippets are not rewritten again, so
    // $proceed reaches the real method.
    collectFilesFromBinaries.instrument(editor);

    CtMethod getUriFrom = ctClass.getDeclaredMethod("getURIFrom");
    // Copies parameter 1 into the local jrFile, because the replacement snippets below see only
    // the intercepted call's own arguments through $$.
    JavassistUtil.addLocalForParameter(getUriFrom, 1, "jrFile");
    // Both directory URI calls are handled the same way: the usual result is computed first, then
    // replaced whenever jrHelper.getFittingBaseFor returns a non-null base for jrFile. This lets a
    // file under a rebel dir be made relative to that dir instead.
    editor = new ExprEditor() {
      public void edit(MethodCall m) throws CannotCompileException {
        if (m.getMethodName().equals("getDirectoryUriAsZipString")) {
          m.replace(
                  "$_ = $proceed($$); " +
                  "String jrBase = jrHelper.getFittingBaseFor(jrFile, $_); " +
                  "if (jrBase != null) { " +
                  "  $_ = jrBase; " +
                  "}");
        } else if (m.getMethodName().equals("getDirectoryUri")) {
          m.replace(
                  "$_ = $proceed($$); " +
                  "String jrBase = jrHelper.getFittingBaseFor(jrFile, $_); " +
                  "if (jrBase != null) { " +
                  "  $_ = jrBase; " +
                  "}");
        }
      }
    };
    getUriFrom.instrument(editor);
    // A null result is logged at error level with a new Exception for its stack trace, and is
    // still returned to the caller.
    getUriFrom.insertAfter(
            "if ($_ == null) { " +
            "  LoggerFactory.getLogger(\"WebSphere-Axis2\").error(" +
            "\"getURIFrom '\" + jrFile + \"' returned null.\", new Exception());" +
            "}");

    CtMethod makeRelative = ctClass.getDeclaredMethod("makeRelative");
    // Equal non-null arguments return "/" at once. A null first argument or unequal arguments fall
    // through to the method body.
    makeRelative.insertBefore(
            "if ($1 != null && $1.equals($2)) { " +
            "  return \"/\"; " +
            "}");

    // The empty parameter array selects the no-argument overload of getFiles.
    CtMethod getFiles = ctClass.getDeclaredMethod("getFiles", new CtClass[0]);
    // Adds the contents of the rebel folders to the resulting file list;
    // original entries with the same URI as a rebel file are removed.
    editor = new ExprEditor() {
      public void edit(MethodCall m) throws CannotCompileException {
        if (m.getMethodName().equals("addFiles")) {
          // After addFiles fills $2 from $1, the rebel classpath and web dirs for $1 go through
          // that same addFiles into separate lists. A failure in one kind clears only that list
          // and logs the dir reached. Every $2 entry whose URI matches a rebel file is removed, so
          // a war's WEB-INF/classes/a.class yields to the rebel a.class (prefixed when $1 ends in
          // .war). Web files and then classpath files are appended. The stop watch stops in
          // finally.
          m.replace(
                  "$_ = $proceed($$); " +
                  "File[] rebelDirs = jrHelper.getRebelClasspaths($1); " +
                  "File[] rebelWebDirs = jrHelper.getRebelWebPaths($1); " +
                  "boolean addWebInfClassesPrefix = $1.getName().endsWith(\".war\"); " +
                  "if (rebelDirs != null || rebelWebDirs != null) { " +
                  "  StopWatch sw = " + log + ".createStopWatch(\"DirectoryLoadStrategyImpl#getFiles\"); " +
                  "  try { " +
                  "    if (" + log + ".isTraceEnabled()) { " +
                  "      " + collectFileUrisToStringBuilder("strb", "$2") +
                  "      " + log + ".trace(\"'getFiles' original scan found files: {}\", strb.toString()); " +
                  "    } " +
                  "    List rebelList = new ArrayList(); " +
                  "    List rebelWebList = new ArrayList(); " +
                  "    if (rebelDirs != null) { " +
                  "      File rebelDir = null; " +
                  "      try { " +
                  "        for (int i = 0; i < rebelDirs.length; i++) { " +
                  "          rebelDir = rebelDirs[i]; " +
                  "          addFiles(rebelDir, rebelList); " +
                  "        } " +
                  "        if (" + log + ".isTraceEnabled()) { " +
                  "          " + collectFileUrisToStringBuilder("strb", "rebelList") +
                  "          " + log + ".trace(\"Rebel Files from classpaths: {}\", strb); " +
                  "        } " +
                  "      } catch (Exception ex) { " +
                  "        " + log + ".error(\"Unable to scan rebel paths from: \" + rebelDir + \" Original path: \" + $1, ex); " +
                  "        rebelList.clear(); " +
                  "      } " +
                  "    } " +
                  "    if (rebelWebDirs != null) { " +
                  "      File rebelWebDir = null; " +
                  "      try { " +
                  "        for (int i = 0; i < rebelWebDirs.length; i++) { " +
                  "          rebelWebDir = rebelWebDirs[i]; " +
                  "          addFiles(rebelWebDir, rebelWebList); " +
                  "        } " +
                  "        if (" + log + ".isTraceEnabled()) { " +
                  "          " + collectFileUrisToStringBuilder("strb", "rebelWebList") +
                  "          " + log + ".trace(\"Rebel Files from webpaths: {}\", strb); " +
                  "        } " +
                  "      } catch (Exception ex) { " +
                  "        " + log + ".error(\"Unable to scan rebel paths from: \" + rebelWebDir + \" Original path: \" + $1, ex); " +
                  "        rebelWebList.clear(); " +
                  "      } " +
                  "    } " +
                  "    " +
                  "    Set uris = new HashSet(); " +
                  "    " + forEachFileIn("rebelList", "it", "file",
                  "        String uri = file.getURI(); " +
                  "        if (addWebInfClassesPrefix) { " +
                  "          uri = \"WEB-INF/classes/\" + uri; " +
                  "          file.setURI(uri); " +
                  "          file.setOriginalURI(\"WEB-INF/classes/\" + file.getOriginalURI()); " +
                  "        } " +
                  "        uris.add(uri); " +
                  "    ") +
                  "    " + forEachFileIn("rebelWebList", "it", "file",
                  "        String uri = file.getURI(); " +
                  "        uris.add(uri); " +
                  "    ") +
                  "    " + forEachFileIn("$2", "it", "file",
                  "        String uri = file.getURI(); " +
                  "        if (uris.contains(uri)) { " +
                  "          it.remove(); " +
                  "        } " +
                  "    ") +
                  "    $2.addAll(rebelWebList); " +
                  "    $2.addAll(rebelList); " +
                  "    if (" + log + ".isInfoEnabled()) { " +
                  "      " + collectFileUrisToStringBuilder("strb", "$2") +
                  "      " + log + ".info(\"'getFiles' scan found files: {}\", strb.toString()); " +
                  "    } " +
                  "  } finally { " +
                  "    sw.stop(); " +
                  "  } " +
                  "}");
        }
      }
    };
    // Applies the getFiles edit. Only calls named addFiles are rewritten, and the addFiles calls
    // inside the snippet are left alone.
    getFiles.instrument(editor);

    CtMethod basicGetInputStream = ctClass.getDeclaredMethod("basicGetInputStream");
    // _uri copies parameter 1 for use inside the replacements. jrResolvedFile records where a
    // rebel lookup led, and it is set to null on entry so every later read, including the
    // after-code log, sees a defined value.
    JavassistUtil.addLocalForParameter(basicGetInputStream, 1, "_uri");
    basicGetInputStream.addLocalVariable("jrResolvedFile", cp.get(String.class.getName()));
    basicGetInputStream.insertBefore(
            "jrResolvedFile = null; ");
    // For getArchiveBinariesPath, the WEB-INF/classes/ prefix is stripped, so
    // WEB-INF/classes/com/a/B.class becomes com/a/B.class. When a rebel base holds that name, the
    // method's local uri is set to it and the base is returned, so the later lookup joins the base
    // and the relative name. Otherwise the intercepted call is evaluated again and its result is
    // used.
    editor = new ExprEditor() {
      public void edit(MethodCall m) throws CannotCompileException {
        if (m.getMethodName().equals("getResourceFileNameFor")) {
          // A WEB-INF/classes/ URI is looked up with getRebelFile in the rebel dirs of the
          // resolved WEB-INF/classes/ location. Any other URI goes to getRebelFileIfExists on the
          // archive resources path. jrResolvedFile takes the helper's result even when it is null,
          // and only a null result falls back to the intercepted call.
          m.replace(
                  "if (_uri != null) { " +
                  "  if (_uri.startsWith(\"WEB-INF/classes/\")) { " +
                  "    String webInfClasses = this.getResourceFileNameFor(\"WEB-INF/classes/\"); " +
                  "    $_ = jrHelper.getRebelFile(new File(webInfClasses), _uri); " +
                  "  } else { " +
                  "    $_ = jrHelper.getRebelFileIfExists(getArchiveResourcesPath(), _uri); " +
                  "  } "+
                  "  jrResolvedFile = $_; " +
                  "} " +
                  "if ($_ == null) { " +
                  "  $_ = $proceed($$); " +
                  "} " +
                  "LoggerFactory.getLogger(\"WebSphere-Axis2\").trace(\"'basicGetInputStream-getResourceFileNameFor' resolved '{}' to '{}'\", _uri, $_);");
        } else if (m.getMethodName().equals("getArchiveBinariesPath")) {
          // Uses the rebel base dir when the resource exists there.
          m.replace(
                  "String relativeUriWithoutWebInfClasses;" +
                  "if(_uri.startsWith(\"WEB-INF/classes/\")) { " +
                  "  relativeUriWithoutWebInfClasses = _uri.substring(\"WEB-INF/classes/\".length()); " +
                  "} else { " +
                  "  relativeUriWithoutWebInfClasses = _uri; " +
                  "} " +
                  "String rebelBase = jrHelper.getRebelBaseIfExists($proceed($$), relativeUriWithoutWebInfClasses); " +
                  "if (rebelBase != null) { " +
                  "  uri = relativeUriWithoutWebInfClasses; " +
                  "  $_ = rebelBase; " +
                  "  jrResolvedFile = $_ + File.separator + uri; " +
                  "} else { " +
                  "  $_ = $proceed($$); " +
                  "} " +
                  " LoggerFactory.getLogger(\"WebSphere-Axis2\").trace(\"'basicGetInputStream-getArchiveBinariesPath' resolved base dir for '{}' to '{}'\", _uri, $_);");
        } else if (m.getMethodName().equals("getResolvedBinariesPath")) {
          // When a rebel base holds _uri and the file at that base joined with uri exists, the
          // enclosing method returns a FileInputStream on it at once and records its path.
          // Otherwise the resolved binaries path is kept and searched as usual.
          m.replace(
                  "$_ = $proceed($$); " +
                  "String rebelBase = jrHelper.getRebelBaseIfExists($_, _uri); " +
                  "if (rebelBase != null) { " +
                  "  File file = new File(rebelBase, uri); " +
                  "  if (file.exists()) { " +
                  "    LoggerFactory.getLogger(\"WebSphere-Axis2\").trace(\"'basicGetInputStream-getResolvedBinariesPath' resolved rebel file '{}' to '{}'\", _uri, file); " +
                  "    jrResolvedFile = file.getPath(); " +
                  "    return new FileInputStream(file); " +
                  "  } " +
                  "}  " +
                  "  LoggerFactory.getLogger(\"WebSphere-Axis2\").trace(\"'basicGetInputStream-getResolvedBinariesPath' couldn't resolve file '{}' to rebel path, will be searched from '{}'\", _uri, $_);");
        }
      }
    };
    basicGetInputStream.instrument(editor);
    // Runs on normal return and logs at info only when a rebel lookup set jrResolvedFile to a
    // non-null value.
    basicGetInputStream.insertAfter(
            "if (jrResolvedFile != null) { " +
            "  LoggerFactory.getLogger(\"WebSphere-Axis2\").info(\"'basicGetInputStream' resolved file from '{}' to '{}' \", _uri, jrResolvedFile);" +
            "}");
  }

  /**
   * Generates source that declares a StringBuilder under the given name and appends each file URI
   * followed by ", ". The loop body appends to strb, which is the name every caller passes.
   */
  private static String collectFileUrisToStringBuilder(String stringBuilderName, String fileIterableName) {
    return
            "    StringBuilder " + stringBuilderName + " = new StringBuilder(); " +
            "    " + forEachFileIn(fileIterableName, "it", "file",
            "        String uri = file.getURI(); " +
            "        strb.append(uri).append(\", \"); " +
            "    ");
  }

  /**
   * Generates source for an iterator loop that casts each element to the archive File type under
   * instanceName, then runs body. The body may call remove on the iterator, as getFiles does to
   * drop entries that a rebel file replaces.
   */
  private static String forEachFileIn(String iterableOfFile, String iteratorName, String instanceName, String body) {
    return "Iterator " + iteratorName + " = " + iterableOfFile + ".iterator(); " +
            "while (" + iteratorName + ".hasNext()) { " +
            "  org.eclipse.jst.j2ee.commonarchivecore.internal.File " + instanceName +
            " = (org.eclipse.jst.j2ee.commonarchivecore.internal.File)" + iteratorName + ".next(); " +
            "  " + body +
            "}";
  }
}
