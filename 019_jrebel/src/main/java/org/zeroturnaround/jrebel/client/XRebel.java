/*
 * Wraps an XRebel jar and reads its manifest once, in the constructor, so later attribute lookups
 * such as the specification version come from the cached manifest and not from the jar.
 */
package org.zeroturnaround.jrebel.client;

import java.io.File;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

import org.jetbrains.annotations.NotNull;
import org.zeroturnaround.jrebel.client.logger.Log;

public class XRebel {
  public static final Log log = Log.getInstance(XRebel.class);

  private File jarFile;
  private Manifest manifest;

  public XRebel(@NotNull File jarFile) {
    this.jarFile = jarFile;
    this.manifest = loadManifest(jarFile);

    log.debug("Bundled XRebel manifest: {}", manifest);
  }

  public File getJarFile() {
    return jarFile;
  }

  public String getSpecificationVersion() {
    return getAttribute(Attributes.Name.SPECIFICATION_VERSION);
  }

  /**
   * Returns the literal "<null>" when the manifest could not be read, but a real null when the
   * manifest exists and lacks the attribute.
   */
  private String getAttribute(Attributes.Name attribute) {
    if (manifest != null)
      return manifest.getMainAttributes().getValue(attribute);
    return "<null>";
  }

  private Manifest loadManifest(File file) {
    try {
      // Try-with-resources closes the jar once the manifest is read; any failure is logged and
      // gives a null manifest, so construction never throws here.
      try (JarFile jar = new JarFile(file)) {
        return jar.getManifest();
      }
    } catch (Exception ex) {
      log.error("Can't read XRebel manifest", ex);
      return null;
    }
  }
}
