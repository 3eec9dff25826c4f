/*
 * Stages a batch of file changes for one module and writes them into the deployment only on
 * commit. Each instance gets a timestamp id and its own staging directory under cfg.rootDir.
 * addOrModifyFile writes content there at the path it will have relative to the deployment
 * directory, while deleteFile only records the intent. commit applies deletes first, then moves
 * staged files into place and updates the config's hash maps; rollback only removes the staging
 * directory.
 */
package org.zeroturnaround.jrebel.remoting;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.RemotingConf;

public class Transaction {

  private final static Logger logger = LoggerFactory.getInstance().productPrefix("Remoting-transaction");

  /**
   * Clients send this value back as x-rebel-transactionId, and RemotingRequestMetadata compares it
   * with equals.
   */
  public final String id;

  private File transactionDir;
  private File deploymentDir;
  RemotingConf cfg;

  /**
   * Keyed by destination path, so a later operation sent for the same path replaces the earlier
   * one and only the last is applied at commit.
   */
  private final Map files = new Hashtable();

  public Transaction(RemotingConf cfg) {
    SimpleDateFormat df = new SimpleDateFormat("yyyy.MM.dd-HH.mm.ss.SSS");
    this.id = new StringBuffer().append("transaction-").append(df.format(new Date())).toString();
    this.cfg = cfg;
    this.transactionDir = new File(cfg.rootDir, id);
    IoUtil.mkDir(this.transactionDir);
    logger.log(new StringBuffer().append("transaction dir: ").append(this.transactionDir).toString());
    this.deploymentDir = cfg.deploymentDir;

    if (!deploymentDir.isDirectory()) {
      throw new RuntimeException(new StringBuffer().append("Deployment dir '").append(deploymentDir).append("' is missing").toString());
    }
  }

  /**
   * getDestinationPath throws IllegalArgumentException for a path outside the destination root
   * before anything is written; the destination itself is untouched until commit.
   */
  public void addOrModifyFile(RemotingRequestMetadata meta, InputStream contents) throws IOException {
    logger.log(new StringBuffer().append("Adding file to transaction: ").append(meta.rebelPath).toString());
    FileTransaction ft = new FileTransaction();
    ft.isDelete = false;
    ft.destinationFile = meta.getDestinationPath();
    ft.destinationFolder = ft.destinationFile.getParentFile();
    ft.hash = meta.fileHash;
    ft.path = meta.rebelPath;
    ft.resType = meta.restype;
    // Mirrors the destination's path relative to deploymentDir, so the destination root must lie
    // inside deploymentDir or getRelativePath throws.
    ft.transactionFile = getTransactionPath(ft.destinationFile);
    mkdirs(ft.transactionFile.getParentFile());
    IoUtil.write(contents, ft.transactionFile);
    this.files.put(ft.destinationFile.getPath(), ft);
    logger.log(new StringBuffer().append("Added file: ").append(ft.transactionFile.getPath()).toString());
  }

  /**
   * Static and synchronized, so directory creation from every Transaction runs one at a time under
   * the class lock.
   */
  private static synchronized void mkdirs(File folder) {
    if (!folder.exists()) {
      folder.mkdirs();
    }
  }

  /**
   * Touches no file; the destination file and its hash entry are removed in commit.
   */
  public void deleteFile(RemotingRequestMetadata meta) {
    logger.log(new StringBuffer().append("Adding deleteCmd to transaction: ").append(meta.rebelPath).toString());
    FileTransaction ft = new FileTransaction();
    ft.isDelete = true;
    ft.destinationFile = meta.getDestinationPath();
    ft.destinationFolder = ft.destinationFile.getParentFile();
    ft.path = meta.rebelPath;
    ft.resType = meta.restype;
    logger.log(new StringBuffer().append("adding delete op to the list: ").append(ft.destinationFile.getPath()).toString());
    this.files.put(ft.destinationFile.getPath(), ft);
  }

  public void commit() throws IOException {
    logger.log(new StringBuffer().append("Committing transaction ").append(this.id).toString());
    logger.log(new StringBuffer().append("Nr of files: ").append(this.files.size()).toString());
    List fileList = new ArrayList(this.files.values());
    // Deletes sort as 0 and add/change as 1, so every delete runs before any add/change;
    // Collections.sort is stable, so each group keeps the map's order.
    Collections.sort(fileList, new Comparator() {
      public int compare(Object o1, Object o2) {
        FileTransaction f1 = (FileTransaction) o1;
        FileTransaction f2 = (FileTransaction) o2;
        int a = f1.isDelete ? 0 : 1;
        int b = f2.isDelete ? 0 : 1;
        return a - b;
      }
    });
    Iterator fileSet = fileList.iterator();
    while (fileSet.hasNext()) {
      processFile((FileTransaction) fileSet.next());
    }
    IoUtil.rmDir(this.transactionDir);
    logger.log(new StringBuffer().append("Successfully commited transaction ").append(this.id).toString());
  }

  /**
   * Removes staged content only; the files map and the destination files are left as they are.
   */
  public void rollback() {
    IoUtil.rmDir(this.transactionDir);
  }

  private File getTransactionPath(File deploymentPath) {
    logger.log(new StringBuffer().append("Getting transaction path for ").append(deploymentPath).toString());
    String relativePath = getRelativePath(this.deploymentDir, deploymentPath);
    File answer = new File(this.transactionDir, relativePath);
    logger.log(new StringBuffer().append("Transaction path: ").append(answer).toString());
    return answer;
  }

  /**
   * Compares path strings, not canonical files: ancestor /d and child /d/WEB-INF/A.class give
   * /WEB-INF/A.class, whose leading separator File resolves under the staging directory.
   */
  private String getRelativePath(File ancestor, File child) {
    String parentPath = ancestor.getPath();
    String childPath = child.getPath();

    if (!childPath.startsWith(parentPath)) {
      throw new IllegalArgumentException("Child path not in ancestor");
    }
    return childPath.substring(parentPath.length());
  }

  private void processFile(FileTransaction trans) throws IOException {
    // Runs for both kinds of operation; for add/change it clears the target so renameTo can
    // succeed.
    if (trans.destinationFile.exists()) {
      trans.destinationFile.delete();
    }
    Map hashes = trans.resType.equals(RemotingRequestMetadata.ResTypes.CLASSPATH) ? this.cfg.classpathHashes : this.cfg.webHashes;
    if (trans.isDelete) {
      // delete
      Object entry = hashes.remove(trans.path);
      if (entry == null) {
        logger.echo(new StringBuffer().append("ERROR: entry missing for").append(trans.path).toString());
      }
      logger.echo(new StringBuffer().append("Deleted file ").append(trans.path).toString());
    }
    else {
      // move/copy
      if (!trans.destinationFolder.exists()) {
        IoUtil.mkDir(trans.destinationFolder);
      }
      logger.echo(new StringBuffer().append("moving ").append(trans.path).toString());
      logger.echo(new StringBuffer().append("destination: ").append(trans.destinationFile).toString());
      // Renaming can fail, for example across file systems, in which case the copy branch below
      // takes over.
      boolean success = trans.transactionFile.renameTo(trans.destinationFile);
      if (success) {
        trans.destinationFile.setLastModified(System.currentTimeMillis());
        try {
          String md5 = IoUtil.getMd5(trans.destinationFile);
          // The MD5 check is only logged; a mismatch does not undo the move, and a hashing
          // exception is caught and reported.
          if (trans.hash.equals(md5)) {
            logger.log(new StringBuffer().append("File moving successful. new hash is ").append(md5).toString());
          }
          else {
            logger.log(new StringBuffer().append("File hashes do not match: expected ").append(trans.hash).append(" but got ").append(md5).toString());
          }
        }
        catch (Exception e) {
          logger.errorEcho(e);
        }
      }
      if (!success) {
        logger.log("Move failed, trying copying");

        if (trans.transactionFile.exists()) {
          trans.destinationFile.createNewFile();
          IoUtil.copy(trans.transactionFile, trans.destinationFile);
          trans.transactionFile.delete();
        }
        else {
          logger.log("Error: transaction file does not exist anymore!");
        }
      }

      // Stores the client-sent hash, not the computed MD5, under the client path in both branches.
      hashes.put(trans.path, trans.hash);
    }
  }
}
