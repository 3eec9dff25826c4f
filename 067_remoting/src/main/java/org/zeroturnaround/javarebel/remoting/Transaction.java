package org.zeroturnaround.javarebel.remoting;

import java.io.IOException;
import java.util.Map;

import org.zeroturnaround.javarebel.RemotingConf;
import org.zeroturnaround.jrebel.remoting.RemotingRequestMetadata;
import org.zeroturnaround.jrebel.remoting.endpoint.ErrorCodes;
import org.zeroturnaround.jrebel.remoting.endpoint.RemotingException;

/**
 * The files that one IDE upload sends to a module; they reach their destination on commit.
 */
public class Transaction {

  private final RemotingConf conf;
  private final org.zeroturnaround.jrebel.remoting.Transaction files;
  private final boolean syncNeeded;

  Transaction(RemotingConf conf, boolean syncNeeded) {
    this.conf = conf;
    this.files = new org.zeroturnaround.jrebel.remoting.Transaction(conf);
    this.syncNeeded = syncNeeded;
  }

  public String getId() {
    return files.id;
  }

  /** Whether the IDE must compare all its files with this module's (the module was started anew). */
  public boolean syncNeeded() {
    return syncNeeded;
  }

  public Map getClasspathHashes() {
    return conf.classpathHashes;
  }

  /** @return null where the module has no web root */
  public Map getWebHashes() {
    return conf.webDestination == null ? null : conf.webHashes;
  }

  public void addFile(RebelFile file) {
    RemotingRequestMetadata meta = new RemotingRequestMetadata();
    meta.conf = conf;
    meta.rebelPath = file.path;
    meta.restype = file.resType;
    meta.optype = file.opType;
    meta.fileHash = file.hash;
    try {
      if (RemotingRequestMetadata.OperationTypes.DELETE.equals(file.opType)) {
        files.deleteFile(meta);
      }
      else {
        files.addOrModifyFile(meta, file.content);
      }
    }
    catch (IOException e) {
      throw new RemotingException(ErrorCodes.UNKNOWN, "Failed to store " + file.path, e);
    }
    catch (IllegalArgumentException e) {
      throw new RemotingException(ErrorCodes.UNKNOWN, e.getMessage(), e);
    }
  }

  public void commit() {
    try {
      files.commit();
    }
    catch (IOException e) {
      throw new RemotingException(ErrorCodes.UNKNOWN, "Failed to commit transaction " + getId(), e);
    }
  }

  public void rollback() {
    files.rollback();
  }
}
