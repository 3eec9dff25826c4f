package org.zeroturnaround.javarebel.agent;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.zeroturnaround.javarebel.RebelServletContext;
import org.zeroturnaround.javarebel.RebelSource;
import org.zeroturnaround.javarebel.RebelXmlIntegrationFactory;
import org.zeroturnaround.javarebel.ServletIntegration;
import org.zeroturnaround.javarebel.ServletIntegrationFactory;
import org.zeroturnaround.javarebel.integration.util.ResourceUtil;

/**
 * The agent's {@link ServletIntegration}. The containers' servlet contexts that the agent patches
 * answer getRealPath from the web folders of the application's rebel.xml ({@link #getRealPath});
 * the transparent real path is the container's own. The rebel.xml is the one of the
 * application's root folder.
 */
public class AgentServletIntegration implements ServletIntegration {

  /** Set while the container's own real path is asked for. */
  private static final ThreadLocal<Boolean> transparent = new ThreadLocal<Boolean>();

  public String getTransparentRealPath(RebelServletContext context, String path) {
    boolean outer = transparent.get() == null;
    transparent.set(Boolean.TRUE);
    try {
      return context.getRealPath(path);
    }
    finally {
      if (outer)
        transparent.remove();
    }
  }

  public RebelSource[] getRebelSources(RebelServletContext context) {
    String root = getTransparentRealPath(context, "/");
    return root == null ? null : RebelXmlIntegrationFactory.getInstance().getRebelWebSources(new File(root));
  }

  public URL[] getRebelURLs(RebelServletContext context) {
    return toURLs(getRebelSources(context));
  }

  /**
   * What a patched container context's getRealPath answers: the file of the path in a web folder
   * of the application's rebel.xml where one holds it, else the container's answer.
   */
  public static String getRealPath(RebelServletContext context, String path, String containerPath) {
    if (path == null || transparent.get() != null)
      return containerPath;
    RebelSource[] sources = ServletIntegrationFactory.getInstance().getRebelSources(context);
    for (int i = 0; sources != null && i < sources.length; i++) {
      File file = sources[i] instanceof AgentRebelXmlIntegration.DirSource ? ((AgentRebelXmlIntegration.DirSource) sources[i]).file(path) : null;
      if (file != null && file.exists())
        return file.getPath();
    }
    return containerPath;
  }

  /** @return the files or folders of the sources, as URLs; null where there are none. */
  static URL[] toURLs(RebelSource[] sources) {
    if (sources == null)
      return null;
    List<URL> urls = new ArrayList<URL>();
    for (RebelSource source : sources)
      urls.add(ResourceUtil.makeURL(source.getFile()));
    return urls.isEmpty() ? null : urls.toArray(new URL[urls.size()]);
  }
}
