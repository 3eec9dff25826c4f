/*
 * Plugin entry point that hooks the bytecode processor onto the Neo4j OGM metadata class. preinit
 * registers the processor with the plugin's own class loader. checkDependencies enables the plugin
 * only when that class can be found as a resource.
 */
package org.zeroturnaround.jrebel.neo4j;

import org.zeroturnaround.javarebel.ClassResourceSource;
import org.zeroturnaround.javarebel.Integration;
import org.zeroturnaround.javarebel.IntegrationFactory;
import org.zeroturnaround.javarebel.Plugin;
import org.zeroturnaround.jrebel.neo4j.cbp.MetaDataCBP;

public class Neo4jPlugin implements Plugin {

  public final static String PRODUCT_PREFIX = "Neo4j";

  @Override
  public void preinit() {
    ClassLoader cl = this.getClass().getClassLoader();
    Integration integration = IntegrationFactory.getInstance();

    integration.addIntegrationProcessor(cl, "org.neo4j.ogm.metadata.MetaData", new MetaDataCBP());
  }


  @Override
  public boolean checkDependencies(ClassLoader classLoader, ClassResourceSource classResourceSource) {
    return classResourceSource.getClassResource("org.neo4j.ogm.metadata.MetaData") != null;
  }

  @Override
  public String getId() {
    return "neo4j_plugin";
  }

  @Override
  public String getName() {
    return "Neo4j plugin";
  }

  @Override
  public String getDescription() {
    // No description, author or website is supplied; these getters return null.
    return null;
  }

  @Override
  public String getAuthor() {
    return null;
  }

  @Override
  public String getWebsite() {
    return null;
  }
}
