package org.zeroturnaround.javarebel.util;

import java.io.FilterInputStream;
import java.io.InputStream;
import java.util.List;

import org.zeroturnaround.javarebel.integration.monitor.MonitoredResource;

/**
 * A stream that also tells which resources its content was read from, so the reader can watch
 * them for changes.
 */
public class InputStreamDecorator extends FilterInputStream {

  /** The stream being decorated. */
  public final InputStream inputStream;

  /** The resources the content comes from. */
  public final List<MonitoredResource> loadedResources;

  public InputStreamDecorator(InputStream inputStream, List<MonitoredResource> loadedResources) {
    super(inputStream);
    this.inputStream = inputStream;
    this.loadedResources = loadedResources;
  }
}
