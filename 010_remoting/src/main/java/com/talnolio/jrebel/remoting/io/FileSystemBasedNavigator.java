/*
 * Lists every file under a configured directory that the directory's pattern accepts, as RebelFile
 * entries carrying their computed remote path. getFiles walks the tree depth-first through
 * visitFolder, which descends into every subdirectory and applies the Dir's remote-path mapping
 * and pattern only to files. A missing root, a non-directory or an unreadable listing is reported
 * on the console and that branch is skipped instead of failing.
 */
package com.talnolio.jrebel.remoting.io;

import com.talnolio.jrebel.remoting.FileNavigator;
import com.talnolio.jrebel.remoting.configuration.Dir;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.zeroturnaround.jrebel.client.logger.ConsoleLog;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;

public class FileSystemBasedNavigator implements FileNavigator {

  private static final ConsoleLog consoleLog = ConsoleLog.getInstance(FileSystemBasedNavigator.class);
  private static final Log log = JRebelClientAdapter.getInstance().getLogger(FileSystemBasedNavigator.class);

  private final Dir parentDir;

  public FileSystemBasedNavigator(Dir parentDir) {
    this.parentDir = parentDir;
    log.debug("Created FileSystemProvider for '" + parentDir.getAbsolutePath() + "'");
  }

  /**
   * Returns a new list that is empty, never null, when nothing matches or the root cannot be read.
   */
  public List<RebelFile> getFiles() {
    log.debug("Getting files for '" + parentDir + "'");
    List<RebelFile> files = new ArrayList<RebelFile>();
    File file = parentDir.getDirFile();
    visitFolder(files, file);
    log.debug("Folder contains " + files.size() + " files");
    for (RebelFile f: files) {
      log.debug("\t" + f.toString());
    }
    return files;
  }

  private void visitFolder(List<RebelFile> files, File file) {
    if(!file.exists()) {
      consoleLog.error("Path '" + file.getAbsolutePath() + "' does not exist.");
      return;
    }
    if(!file.isDirectory()) {
      consoleLog.error("Path '" + file.getAbsolutePath() + "' is not a directory.");
      return;
    }

    // listFiles returns null when the directory cannot be listed, for example on an I/O or
    // permission error.
    File[] children = file.listFiles();
    if(children == null) {
      consoleLog.error("Could not get file listing for '" + file.getAbsolutePath() + "'");
      return;
    }

    for (File child: children) {
      if (child.isDirectory()) {
        visitFolder(files, child);
      } else {
        // Remote path and pattern are always taken from the root Dir, for files at any depth.
        String remotePath = parentDir.calculateRemotePath(child);
        if (parentDir.matchesPattern(remotePath)) {
          FileSource fileSource = new FileSource(child);
          RebelFile rebelFile = new RebelFile(fileSource, remotePath, parentDir);
          files.add(rebelFile);
        }
      }
    }
  }
}
