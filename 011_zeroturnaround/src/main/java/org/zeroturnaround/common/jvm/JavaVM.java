/*
 * Describes a java executable: its path, bootstrap needs, and modification time.
 */
package org.zeroturnaround.common.jvm;

public interface JavaVM {

  public String pathToJavaExe();

  public boolean isIBM();

  public boolean needsRebelBootstrap();

  public long lastModified();
}
