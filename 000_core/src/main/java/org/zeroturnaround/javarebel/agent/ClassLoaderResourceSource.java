package org.zeroturnaround.javarebel.agent;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

import org.zeroturnaround.javarebel.ClassResourceSource;
import org.zeroturnaround.javarebel.Resource;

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
        InputStream in = url.openStream();
        try {
          ByteArrayOutputStream out = new ByteArrayOutputStream();
          byte[] buf = new byte[8192];
          for (int n; (n = in.read(buf)) > 0;)
            out.write(buf, 0, n);
          return out.toByteArray();
        }
        finally {
          in.close();
        }
      }
      catch (IOException e) {
        return null;
      }
    }

    public long lastModified() {
      try {
        URLConnection c = url.openConnection();
        return c.getLastModified();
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
