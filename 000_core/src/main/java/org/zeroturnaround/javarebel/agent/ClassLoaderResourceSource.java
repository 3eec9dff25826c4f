package org.zeroturnaround.javarebel.agent;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;

import org.zeroturnaround.javarebel.ClassResourceSource;
import org.zeroturnaround.javarebel.Resource;
import org.zeroturnaround.javarebel.integration.util.IoUtil;

/**
 * Finds class files in a class loader without loading the classes.
 */
public class ClassLoaderResourceSource implements ClassResourceSource {

  private final ClassLoader loader;

  public ClassLoaderResourceSource(ClassLoader loader) {
    this.loader = loader;
  }

  public Resource getClassResource(String className) {
    String name = className.replace('.', '/') + ".class";
    URL url = loader == null ? ClassLoader.getSystemResource(name) : loader.getResource(name);
    return url == null ? null : new UrlResource(url);
  }

  public static class UrlResource implements Resource {
    private final URL url;

    public UrlResource(URL url) {
      this.url = url;
    }

    public byte[] getBytes() {
      try {
        return IoUtil.getBytesAndClose(url.openStream());
      }
      catch (IOException e) {
        return null;
      }
    }

    public long lastModified() {
      try {
        URLConnection c = url.openConnection();
        long lastModified = c.getLastModified();
        try {
          c.getInputStream().close();
        }
        catch (IOException e) {
          // a missing file or entry has no stream to close; the time read stands
        }
        return lastModified;
      }
      catch (IOException e) {
        return 0;
      }
    }

    public URL toURL() {
      return url;
    }
  }
}
