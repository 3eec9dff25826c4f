package org.zeroturnaround.javarebel.agent;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.zeroturnaround.javarebel.RebelServletContext;
import org.zeroturnaround.javarebel.RebelSource;
import org.zeroturnaround.javarebel.RebelXmlIntegrationFactory;
import org.zeroturnaround.javarebel.ServletIntegration;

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
    RebelSource[] sources = getRebelSources(context);
    if (sources == null)
      return null;
    List<URL> urls = new ArrayList<URL>();
    for (RebelSource source : sources) {
      try {
        urls.add(source.getFile().toURI().toURL());
      }
      catch (MalformedURLException e) {
        // not a file path: skipped
      }
    }
    return urls.isEmpty() ? null : urls.toArray(new URL[urls.size()]);
  }
}
