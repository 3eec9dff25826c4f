/*
 * Compares the project's local managed files with a hash listing sent by the remote server and
 * builds the add, modify and delete actions needed to bring the server in line. synchronizeList
 * parses the stream into classpath and web maps, then buildSyncList walks the local files and
 * removes each matched remote entry. Entries left over exist only remotely and become deletions
 * when the project deletes files on sync for that server and the configuration manages the path.
 * Building the list also refills the project's per-URL hash cache with the local hashes.
 */
package com.talnolio.jrebel.remoting.io;

import com.talnolio.jrebel.remoting.Configuration;
import com.talnolio.jrebel.remoting.RemotingException;
import com.talnolio.jrebel.remoting.Transaction;
import com.talnolio.jrebel.remoting.net.OpType;
import com.talnolio.jrebel.remoting.net.RebelAction;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.IOUtils;
import org.zeroturnaround.jrebel.client.logger.ConsoleLog;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;

public class Synchronizer {

  private static final Log log = JRebelClientAdapter.getInstance().getLogger(Synchronizer.class);
  private static final ConsoleLog consoleLog = ConsoleLog.getInstance(Synchronizer.class);

  private Synchronizer() {}

  /**
   * Get the list of mutations to make.
   */
  public static List<RebelAction> synchronizeList(Transaction transaction, InputStream remoteDataStream) {
    Map<String, String> classpathHashes = new HashMap<String, String>();
    Map<String, String> webrootHashes = new HashMap<String, String>();

    readHashes(classpathHashes, webrootHashes, remoteDataStream);

    consoleLog.debug("CP: " + classpathHashes.toString());
    consoleLog.debug("WEB: " + webrootHashes.toString());

    return buildSyncList(classpathHashes, webrootHashes, transaction);
  }

  /**
   * Each line holds a 32-character hash, one separator character, then the path. The first blank
   * line switches every later line to the web map. A later duplicate path overwrites the earlier
   * one, and a non-blank line shorter than 33 characters makes substring throw
   * StringIndexOutOfBoundsException.
   */
  private static void readHashes(Map<String, String> classpathHashes, Map<String, String> webrootHashes, InputStream remoteDataStream) {
    boolean isClasspath = true;
    BufferedReader reader = null;
    try {
      reader = new BufferedReader(new InputStreamReader(remoteDataStream, "UTF-8"));

      String tmp;
      while ((tmp = reader.readLine()) != null) {
        if (tmp.trim().isEmpty()) {
          isClasspath = false; 
          continue;
        }
        String hash = tmp.substring(0, 32);
        String path = tmp.substring(33);
        if (isClasspath) {
          classpathHashes.put(path, hash);
        } else {
          webrootHashes.put(path, hash);
        }
      }
    } catch (IOException ex) {
      throw new RemotingException(RemotingException.ErrorCode.ERR_IO_EXCEPTION, ex);

    } finally {
      // Closes the reader and the wrapped stream on both success and error.
      IOUtils.closeQuietly(reader);
    }
  }

  /**
   * Package-private and mutates both maps: matched entries are removed so the remainder can be
   * turned into deletions.
   */
  static List<RebelAction> buildSyncList(Map<String, String> classpathHashes, Map<String, String> webrootHashes, Transaction transaction) {
    List<RebelFile> localFiles = transaction.getProject().getManagedFiles();
    consoleLog.debug("Local files. count: " + localFiles.size());

    List<RebelAction> actions = new ArrayList<RebelAction>();

    final Set<RemotePathKey> processedPaths = new HashSet<RemotePathKey>();

    final Map<String, String> hashCache = transaction.getProject().getHashCache(transaction.getUrl());
    // Cleared first so the cache holds only hashes computed in this pass; a file skipped for a
    // read error gets no entry.
    hashCache.clear();

    for (RebelFile localFile: localFiles) {

      // Only the first local file per remote path key is used; later files with the same key are
      // skipped entirely, hash cache included.
      if (!processedPaths.add(localFile.getRemotePathKey())) {
        consoleLog.debug("Duplicated remote path, skip {}", localFile);
        continue;
      }

      String localHash = null;
      try {
        localHash = localFile.getSource().getHash();
      } catch (RemotingException e) {
        // Only IO_EXCEPTION-coded errors skip the file; any other code aborts the whole list. A
        // skipped file leaves its remote entry in the map, so that entry is handled by the
        // deletion pass below.
        if (RemotingException.ErrorCode.IO_EXCEPTION.equals(e.getErrorCode())) {
          log.warn("Error while reading " + localFile.getSource() + ", skipping file", e);
          continue;
        } else {
          throw e;
        }
      }
      hashCache.put(localFile.getSource().getPath(), localHash);

      Map<String, String> hashes = (localFile.getResType() == ResType.classpath ? classpathHashes : webrootHashes);

      // remove rather than get, so whatever remains after the loop is present only on the server.
      String remoteHash = hashes.remove(localFile.getRemotePath());
      if (remoteHash != null) {
        // Equal hashes produce no action.
        if (!localHash.equals(remoteHash)) {
          // File changed in file system.
          consoleLog.debug("Changed file: '" + localFile.getRemotePath() + "'; local: " + localHash + " remote: " + remoteHash);
          actions.add(new RebelAction(localFile, OpType.fileModified));
        }

      } else {
        // File not present on remote server at all.
        consoleLog.debug("new file: '" + localFile.getRemotePath() + "'");
        actions.add(new RebelAction(localFile, OpType.fileAdded));
      }
    }

    Configuration conf = transaction.getProject().getConf();
    if (transaction.getProject().getDeleteFilesOnSync(transaction.getRemoteServer())) {
      addRemovableFiles(actions, classpathHashes.keySet(), ResType.classpath, conf);
      addRemovableFiles(actions, webrootHashes.keySet(), ResType.web, conf);
    }

    return actions;
  }

  /**
   * Turns remote-only paths into delete actions; the RebelFile gets a null source because there is
   * nothing local to read.
   */
  private static void addRemovableFiles(List<RebelAction> actions, Set<String> remoteFiles, ResType resType, Configuration conf) {
    consoleLog.debug("Mark for deletion files that was not found locally ({}), {} files not found", resType, remoteFiles.size());

    for (String remoteFile: remoteFiles) {
      // only resources managed by the configuration are deleted
      if (conf.isManagedResource(remoteFile, resType)) {
        consoleLog.debug("\tMark for deletion: '" + remoteFile + "'");
        RebelFile rebelFile = new RebelFile(null, remoteFile, resType);
        actions.add(new RebelAction(rebelFile, OpType.fileDeleted));
      }
    }
  }
}
