package org.zeroturnaround.common.options;

import java.io.File;

/**
 * An option whose value is a file path; launchers format it as a path.
 */
public class FileOption extends Option<File> {

  public FileOption(String name, File defaultValue) {
    super(name, defaultValue);
  }

  @Override
  public String getValueOrDefaultAsString() {
    File v = getValueOrDefault();
    return v == null ? null : v.getAbsolutePath();
  }
}
