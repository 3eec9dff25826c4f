/*
 * Holds one staged add/change or delete that Transaction records per upload and applies on commit.
 */
package org.zeroturnaround.jrebel.remoting;

import java.io.File;

public class FileTransaction {
  public String path;
  public String resType;
  public File destinationFile;
  public boolean isDelete = false;
  public File transactionFile;
  public String hash;
  public File destinationFolder;
}
