package org.zeroturnaround.javarebel;

import java.io.File;
import java.util.Hashtable;
import java.util.Map;

/**
 * One remote module of this server: the folders that the IDE's uploads go to and the hashes of
 * the files there (path relative to its folder, '/'-separated, to MD5 in hex).
 */
public class RemotingConf {

  /** The module id of its rebel-remote.xml. */
  public String id;
  /** Changes with each start, so the IDE knows when it must synchronise all files. */
  public String deploymentId;
  /** Where transactions keep their files until commit. */
  public File rootDir;
  /** The folder that holds both destinations. */
  public File deploymentDir;
  public File classpathDestination;
  /** The web root, or null where the module has none. */
  public File webDestination;

  public final Map classpathHashes = new Hashtable();
  public final Map webHashes = new Hashtable();
}
