/*
 * Gives a step-by-step way to check a folder tree and the files in it, keeping a cursor with three
 * parts: the current folder, the opened file's lines, and the index of the last matching line.
 * Folder and file names resolve against the current folder; gotoFolder moves it deeper and reset
 * or backToRootFolder returns it to the root. openTextFile or openArchiveEntry loads lines and
 * clears the match index. The find methods then scan forward from just after the previous match,
 * so chained calls walk down the file in order. A failed check throws ConditionIsFalseException or
 * NotFoundException instead of returning a boolean.
 */
package org.zeroturnaround.jrebel.stats.id.container.dsl.impl;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;
import org.zeroturnaround.jrebel.apache.commons.compress.archivers.ArchiveEntry;
import org.zeroturnaround.jrebel.apache.commons.compress.archivers.ArchiveInputStream;
import org.zeroturnaround.jrebel.apache.commons.compress.archivers.ArchiveStreamFactory;
import org.zeroturnaround.jrebel.apache.commons.io.IOUtils;
import org.zeroturnaround.jrebel.apache.commons.io.filefilter.WildcardFileFilter;
import org.zeroturnaround.jrebel.apache.commons.lang.StringUtils;
import org.zeroturnaround.jrebel.apache.commons.lang.SystemUtils;
import org.zeroturnaround.jrebel.stats.id.container.assertions.Assertion;
import org.zeroturnaround.jrebel.stats.id.container.dsl.OperatingSystem;
import org.zeroturnaround.jrebel.stats.id.container.dsl.ServerDSLContext;
import org.zeroturnaround.jrebel.stats.id.container.dsl.exceptions.ConditionIsFalseException;
import org.zeroturnaround.jrebel.stats.id.container.dsl.exceptions.NotFoundException;
import org.zeroturnaround.jrebel.stats.id.container.dsl.exceptions.ServerSetupDSLException;
import org.zeroturnaround.jrebel.stats.id.container.dsl.exceptions.StringNotFoundException;

public class ServerDSLContextImpl implements ServerDSLContext {
  /**
   * Fixed starting point of the tree; reset and backToRootFolder restore currentFolder to it.
   */
  private final File rootFolder;

  /**
   * Base for every relative name passed to openTextFile, openArchiveEntry, gotoFolder,
   * folderExists and fileExists.
   */
  private File currentFolder;
  /**
   * Set on a successful openTextFile, or as soon as openArchiveEntry has opened the archive
   * stream, where it holds the archive file rather than the entry.
   */
  private File currentOpenedTextFile;

  /**
   * Null until a file or archive entry is loaded; every string search and getter that reads lines
   * requires it to be non-null.
   */
  private List<String> loadedTextFile;

  /**
   * Index into loadedTextFile of the last match, or -1 for none; each search starts at this index
   * plus one, or at 0 when it is -1.
   */
  private int foundStringIndex = -1;

  private static Charset UTF8 = Charset.forName("UTF8");

  /**
   * When non-null, overrides detection of the host system in both getOS and isOperatingSystem; it
   * can be set to simulate another platform.
   */
  private OperatingSystem directDefinedOperationgSystem;

  /**
   * Package-private, so instances are created from inside this package; the current folder starts
   * at the root.
   */
  ServerDSLContextImpl(File rootFolder) {
    Assertion.notNull(rootFolder);

    this.rootFolder = rootFolder;
    this.currentFolder = rootFolder;
  }

  /**
   * Clears all cursor state except the OS override, which stays until setOperatingSystem is called
   * again.
   */
  public ServerDSLContext reset() {
    currentFolder = rootFolder;
    loadedTextFile = null;
    currentOpenedTextFile = null;
    foundStringIndex = -1;

    return this;
  }

  public void setOperatingSystem(OperatingSystem os) {
    directDefinedOperationgSystem = os;
  }

  /**
   * Lets the next find call scan from the first line again without reloading the file.
   */
  public ServerDSLContext resetStringFinder() {
    foundStringIndex = -1;

    return this;
  }

  @SuppressWarnings("unused")
  public void fail() {
    throw new ConditionIsFalseException("Failed");
  }

  @SuppressWarnings("unused")
  public String getFoundString() {
    if (loadedTextFile == null) {
      throw new IllegalStateException("There is not any opened file");
    }

    // Returns null rather than throwing when a file is loaded but no search has matched yet.
    return foundStringIndex < 0 ? null : loadedTextFile.get(foundStringIndex);
  }

  @SuppressWarnings("unused")
  public String getStringPartAfterChar(char symbol) {
    String found = getFoundString();
    if (found == null) {
      throw new IllegalStateException("There is not any found string");
    }

    int index = found.indexOf(symbol);

    // Returns the text after the first occurrence only, e.g. found "a=b=c" with '=' gives "b=c";
    // when the symbol is absent the whole line comes back unchanged.
    return index < 0 ? found : found.substring(index + 1);
  }

  @SuppressWarnings("unused")
  public String getForXPath(String xPath) {
    Assertion.notNull(xPath);

    // The XML is rebuilt from the loaded lines joined with '\n', so the original line endings are
    // not kept.
    String xmlText = getOpenedTextFileAsString();

    try {
      DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
      // Namespace awareness is off, so expressions must use the prefixed names exactly as written
      // in the file; DTD loading and external entities are disabled so that parsing reads only the
      // file's own text.
      factory.setValidating(false);
      factory.setFeature("http://xml.org/sax/features/namespaces", false);
      factory.setFeature("http://xml.org/sax/features/validation", false);
      factory.setFeature("http://apache.org/xml/features/nonvalidating/load-dtd-grammar", false);
      factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
      factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
      factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);

      Document document = factory.newDocumentBuilder().parse(new ByteArrayInputStream(xmlText.getBytes(UTF8)));
      XPath path = XPathFactory.newInstance().newXPath();

      // Evaluates to the string value of the result; with standard XPath an expression that
      // selects no node gives an empty string, not an exception.
      return path.compile(xPath).evaluate(document);
    } catch (XPathExpressionException ex) {
      // Bad expressions and unreadable XML both become a failed condition, while a parser that
      // can't be configured is an unexpected runtime error.
      throw new ConditionIsFalseException("Can't find xml node '" + xPath + "' or parse the file as xml");
    } catch (ParserConfigurationException ex) {
      throw new RuntimeException("Wrong parser configuration [" + xPath + ']', ex);
    } catch (SAXException ex) {
      throw new ConditionIsFalseException("Can't parse xml document [" + xPath + ']');
    } catch (IOException ex) {
      throw new ConditionIsFalseException("Can't parse xml document [" + xPath + ']');
    }
  }

  public ServerDSLContext findManifestProperty(String manifestPropertyName) {
    Assertion.notNull(manifestPropertyName);

    if (loadedTextFile == null) {
      throw new IllegalStateException("Not opened text file");
    }

    // Each line is trimmed, blank lines are skipped, and the name is the trimmed text before the
    // first ':', e.g. "Main-Class: a.B" gives "Main-Class".
    for (int i = foundStringIndex < 0 ? 0 : foundStringIndex + 1; i < loadedTextFile.size(); ++i) {
      String line = loadedTextFile.get(i).trim();
      if (StringUtils.isBlank(line)) {
        continue;
      }

      int delimiter = line.indexOf(':');
      if (delimiter < 0) {
        continue;
      }

      String name = line.substring(0, delimiter).trim();

      if (manifestPropertyName.equals(name)) {
        foundStringIndex = i;

        return this;
      }
    }

    // A failed search throws before foundStringIndex changes, so the previous match stays current.
    throw new StringNotFoundException("Manifest property named '" + manifestPropertyName + "' is not found");
  }

  public ServerDSLContext findProperty(String propertyName) {
    Assertion.notNull(propertyName);

    if (loadedTextFile == null) {
      throw new IllegalStateException("Not opened text file");
    }

    for (int i = foundStringIndex < 0 ? 0 : foundStringIndex + 1; i < loadedTextFile.size(); ++i) {
      String line = loadedTextFile.get(i).trim();
      // Lines starting with '#' are comments and are skipped; the name is the trimmed text before
      // the first '=', so "  key = v" matches "key".
      if (line.length() == 0 || line.startsWith("#")) {
        continue;
      }

      int delimiter = line.indexOf('=');
      if (delimiter < 0) {
        continue;
      }

      String name = line.substring(0, delimiter).trim();

      if (propertyName.equals(name)) {
        foundStringIndex = i;

        return this;
      }
    }

    throw new StringNotFoundException("Property named '" + propertyName + "' is not found");
  }

  public ServerDSLContext findStringStartsWith(String stringStart) {
    Assertion.notNull(stringStart);

    // Blank prefixes are rejected because a whitespace-only prefix would match far too loosely.
    if (StringUtils.isBlank(stringStart)) {
      throw new IllegalArgumentException("Empty string can't be an argument");
    }

    if (loadedTextFile == null) {
      throw new IllegalStateException("Not opened text file");
    }

    for (int i = foundStringIndex < 0 ? 0 : foundStringIndex + 1; i < loadedTextFile.size(); ++i) {
      // Unlike the property finders, the line is not trimmed, so leading whitespace must be part
      // of the prefix.
      String line = loadedTextFile.get(i);
      if (line.startsWith(stringStart)) {
        foundStringIndex = i;

        return this;
      }
    }

    throw new StringNotFoundException("Not found any string starts with '" + stringStart + "'");
  }

  public ServerDSLContext findStringEndsWith(String stringEnd) {
    Assertion.notNull(stringEnd);

    // Only a zero-length suffix is rejected here; a whitespace suffix is allowed.
    if (stringEnd.length() == 0) {
      throw new IllegalArgumentException("Empty string can't be an argument");
    }

    if (loadedTextFile == null) {
      throw new IllegalStateException("Not opened text file");
    }

    for (int i = foundStringIndex < 0 ? 0 : foundStringIndex + 1; i < loadedTextFile.size(); ++i) {
      String line = loadedTextFile.get(i);

      if (line.endsWith(stringEnd)) {
        foundStringIndex = i;

        return this;
      }
    }

    throw new StringNotFoundException("Not found any string ends with '" + stringEnd + "'");
  }

  public ServerDSLContext findStringForPattern(Pattern pattern) {
    Assertion.notNull(pattern);

    if (loadedTextFile == null) {
      throw new IllegalStateException("Not opened text file");
    }

    for (int i = foundStringIndex < 0 ? 0 : foundStringIndex + 1; i < loadedTextFile.size(); ++i) {
      String line = loadedTextFile.get(i);

      // matches() requires the pattern to cover the whole line, not just a part of it, so e.g.
      // "ver.*" fits "version=1" but "ver" does not.
      if (pattern.matcher(line).matches()) {
        foundStringIndex = i;

        return this;
      }
    }

    throw new StringNotFoundException("Not found any string for pattern '" + pattern + "'");
  }

  @SuppressWarnings("unused")
  public String getOpenedTextFileAsString() {
    if (loadedTextFile == null) {
      throw new IllegalStateException("There is not any loaded file");
    }

    StringBuilder builder = new StringBuilder(4096);
    for (String line : loadedTextFile) {
      builder.append(line).append('\n');
    }

    return builder.toString();
  }

  public ServerDSLContext openTextFile(String file) {
    Assertion.notNull(file);

    // The match index is cleared before the file is resolved, so even a failed open leaves the
    // search at its start.
    foundStringIndex = -1;

    // The name may contain '*' or '?' but must then resolve to exactly one regular file in the
    // current folder.
    File theFile = findOnlyExistsFile(file, true);
    InputStream theFileInputStream = null;
    try {
      theFileInputStream = new BufferedInputStream(new FileInputStream(theFile), 16384);
      loadedTextFile = IOUtils.readLines(theFileInputStream);
      currentOpenedTextFile = theFile;
    } catch (FileNotFoundException ex) {
      throw new NotFoundException("Can't find file [" + file + ']');
    } catch (Exception ex) {
      throw new RuntimeException("Unexpected file read exception [" + file + ']', ex);
    } finally {
      if (theFileInputStream != null) {
        IOUtils.closeQuietly(theFileInputStream);
      }
    }

    return this;
  }

  public ServerDSLContext openArchiveEntry(String file) {
    Assertion.notNull(file);

    foundStringIndex = -1;

    // Expects "archivePath!entryName", split at the first '!', e.g.
    // "lib/x.jar!META-INF/MANIFEST.MF"; the entry name must equal the stored entry path exactly.
    int entryNameIndex = file.indexOf('!');
    if (entryNameIndex < 0) {
      throw new IllegalArgumentException(
          "Wrong format of an archive entry, it must use '!' as the separator [" + file + ']'
      );
    } else {
      String fileName = file.substring(0, entryNameIndex);
      String entryName = file.substring(entryNameIndex + 1);

      File theFile = findOnlyExistsFile(fileName, true);
      InputStream theFileInputStream = null;

      try {
        theFileInputStream = new BufferedInputStream(new FileInputStream(theFile), 16384);

        // The factory detects the archive format by peeking at the stream's first bytes, which
        // needs mark/reset support, provided here by the buffered stream.
        ArchiveInputStream archiveInputStream = new ArchiveStreamFactory().createArchiveInputStream(theFileInputStream);
        currentOpenedTextFile = theFile;

        // Entries are scanned in stream order; directory entries are skipped and reaching the end
        // without a match throws NotFoundException carrying the full archive!entry text.
        for (;;) {
          ArchiveEntry entry = archiveInputStream.getNextEntry();
          if (entry == null) {
            throw new NotFoundException(file);
          }

          if (entry.isDirectory() || !entry.getName().equals(entryName)) {
            continue;
          }

          // Reads the lines of the current entry only, because the archive stream ends each read
          // at the entry boundary.
          loadedTextFile = IOUtils.readLines(archiveInputStream);

          return this;
        }
      } catch (FileNotFoundException ex) {
        throw new NotFoundException(fileName);
      } catch (Exception ex) {
        // Exceptions of type ServerSetupDSLException are rethrown as they are, so DSL failures
        // keep their type; anything else is wrapped as an unexpected error.
        if (ex instanceof ServerSetupDSLException) {
          throw (ServerSetupDSLException) ex;
        }

        throw new RuntimeException("Unexpected exception [" + file + ']', ex);
      } finally {
        if (theFileInputStream != null) {
          IOUtils.closeQuietly(theFileInputStream);
        }
      }
    }
  }

  public List<String> getOpenedTextFile() {
    if (loadedTextFile == null) {
      return null;
    }

    // A read-only view is returned, so callers cannot change the lines that the searches scan.
    return Collections.unmodifiableList(loadedTextFile);
  }

  @SuppressWarnings("unused")
  public ServerDSLContext backToRootFolder() {
    currentFolder = rootFolder;
    return this;
  }

  public OperatingSystem getOS() {
    if (directDefinedOperationgSystem != null) {
      return directDefinedOperationgSystem;
    }

    // Checked in order Linux, Windows, Mac; any other host reports UNKNOWN.
    if (SystemUtils.IS_OS_LINUX) {
      return OperatingSystem.LINUX;
    } else if (SystemUtils.IS_OS_WINDOWS) {
      return OperatingSystem.WINDOWS;
    } else if (SystemUtils.IS_OS_MAC) {
      return OperatingSystem.MAC_OS;
    } else {
      return OperatingSystem.UNKNOWN;
    }
  }

  public ServerDSLContext isOperatingSystem(OperatingSystem os) {
    Assertion.notNull(os);

    // With an override set, only equality with the override counts; host detection is skipped
    // entirely.
    if (directDefinedOperationgSystem != null) {
      if (directDefinedOperationgSystem != os) {
        throw new ConditionIsFalseException("It is not Linux");
      }
    } else {
      switch (os) {
      case LINUX:
        if (!SystemUtils.IS_OS_LINUX) {
          throw new ConditionIsFalseException("It is not Linux");
        }
        break;
      case MAC_OS:
        if (!SystemUtils.IS_OS_MAC) {
          throw new ConditionIsFalseException("It is not MAC OS");
        }
        break;
      case WINDOWS:
        if (!SystemUtils.IS_OS_WINDOWS) {
          throw new ConditionIsFalseException("It is not WINDOWS");
        }
        break;
      // UNKNOWN always passes, whatever the host is.
      case UNKNOWN:
        break;
      default:
        throw new IllegalArgumentException("Detected unsupported OS entry");
      }
    }

    return this;
  }

  @SuppressWarnings("unused")
  public ServerDSLContext folderExists(String folderName) {
    Assertion.notNull(folderName);

    // findOnlyExistsFile already throws NotFoundException when the resolved name is not a
    // directory.
    File theFolder = findOnlyExistsFile(folderName, false);
    if (!theFolder.isDirectory()) {
      throw new NotFoundException("Folder " + folderName + " doesn't exist");
    }

    return this;
  }

  public ServerDSLContext gotoFolder(String... folderNames) {
    Assertion.notNulls((Object[])folderNames);

    // Each name resolves against the folder reached by the previous one, so gotoFolder("a", "b")
    // moves to a/b; if a later name fails, the current folder stays where the earlier names left
    // it.
    for (String folderName : folderNames) {
      File theNextFolder = findOnlyExistsFile(folderName, false);
      currentFolder = theNextFolder;
    }

    return this;
  }

  public ServerDSLContext fileExists(String fileName) {
    Assertion.notNull(fileName);

    if (isWildCard(fileName)) {
      throw new IllegalArgumentException("The method doesn't support wildcards");
    }

    // exists() is true for a directory as well, so this check accepts folders too.
    if (!new File(currentFolder, fileName).exists()) {
      throw new ConditionIsFalseException("File " + fileName + " doesn't exist");
    }

    return this;
  }

  @SuppressWarnings("unused")
  public File getRoot() {
    return rootFolder;
  }

  public File getCurrentFolder() {
    return currentFolder;
  }

  private static boolean isWildCard(String name) {
    return name.indexOf('*') >= 0 || name.indexOf('?') >= 0;
  }

  /**
   * Resolves a name against the current folder, either to one regular file when selectFiles is
   * true or to one directory when it is false; with wildcards exactly one entry must match, zero
   * gives NotFoundException and two or more give ConditionIsFalseException.
   */
  private File findOnlyExistsFile(String name, boolean selectFiles) {
    if (isWildCard(name)) {
      FileFilter filter = new WildcardFileFilter(name) {
        private static final long serialVersionUID = -9192815128005030538L;

        @Override
        public boolean accept(File dir, String name) {
          // listFiles(FileFilter) calls only the single-argument accept, so this overload does not
          // affect the lookup below.
          if (selectFiles) {
            return false;
          }

          return super.accept(dir, name);
        }

        @Override
        public boolean accept(File file) {
          // Filters by kind before applying the wildcard, e.g. "lib*" with selectFiles false
          // ignores a file named "lib.txt" and keeps only directories.
          if (selectFiles) {
            if (file.isDirectory()) {
              return false;
            }
          } else {
            if (!file.isDirectory()) {
              return false;
            }
          }

          return super.accept(file);
        }
      };

      File[] files = currentFolder.listFiles(filter);
      // listFiles returns null when the current folder can't be listed, for example when it is not
      // a directory or an I/O error occurs.
      if (files == null) {
        throw new NullPointerException("File list is null");
      }

      switch (files.length) {
      case 0:
        throw new NotFoundException("File '" + name + "' is not found");
      case 1:
        return files[0];
      default:
        throw new ConditionIsFalseException("Detected a few files for '" + name + "'");
      }
    } else {
      // Without wildcards the name is used directly and may contain separators, so
      // "conf/server.xml" reaches into a subfolder.
      File result = new File(currentFolder, name);

      if (selectFiles) {
        if (!result.isFile()) {
          throw new NotFoundException("File '" + result.getAbsolutePath() + "' is not found");
        }
      } else {
        if (!result.isDirectory()) {
          throw new NotFoundException("Folder '" + result.getAbsolutePath() + "' is not found");
        }
      }

      return result;
    }
  }

  @SuppressWarnings("unused")
  public File getOpenedFile() {
    // Reports no file until openTextFile succeeds or openArchiveEntry has opened an archive; reset
    // clears it again.
    if (currentOpenedTextFile == null) {
      throw new IllegalStateException("there is no any opened text file");
    }

    return currentOpenedTextFile;
  }
}
