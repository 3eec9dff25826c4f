package org.zeroturnaround.javarebel.agent;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.zeroturnaround.javarebel.RebelServletContext;
import org.zeroturnaround.javarebel.RebelSource;
import org.zeroturnaround.javarebel.RebelXmlIntegrationFactory;
import org.zeroturnaround.javarebel.ServletIntegration;
import org.zeroturnaround.javarebel.integration.util.ResourceUtil;

/**
 * The agent's {@link ServletIntegration}. The agent leaves the containers' getRealPath as it is,
 * so the transparent real path is the container's own; the rebel.xml is the one of the
 * application's root folder.
 */
public class AgentServletIntegration implements ServletIntegration {

  public String getTransparentRealPath(RebelServletContext context, String path) {
    return context.getRealPath(path);
  }

  public RebelSource[] getRebelSources(RebelServletContext context) {
    String root = context.getRealPath("/");
    return root == null ? null : RebelXmlIntegrationFactory.getInstance().getRebelWebSources(new File(root));
  }

  public URL[] getRebelURLs(RebelServletContext context) {
    return toURLs(getRebelSources(context));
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
