package org.zeroturnaround.jrebel.neo4j;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

import org.junit.Test;
import org.zeroturnaround.javarebel.ClassEventListener;
import org.zeroturnaround.javarebel.ClassEventListener.ChangeType;
import org.zeroturnaround.javarebel.agent.Agent;
import org.zeroturnaround.javarebel.agent.AgentIntegration;
import org.zeroturnaround.javarebel.agent.PatchingClassLoader;

public class Neo4jPluginTest {

  /** OGM's MetaData gets a reloader and can run its constructor again through jrRefresh. */
  @Test
  public void metaDataCanBeRefreshed() throws Exception {
    AgentIntegration integration = Agent.start(getClass().getClassLoader(), getClass().getClassLoader());
    String name = "org.neo4j.ogm.metadata.MetaData";
    ClassLoader cl = new PatchingClassLoader(integration, PatchingClassLoader.locationOf(name));
    Class<?> metaData = cl.loadClass(name);
    assertTrue(JrMetaData.class.isAssignableFrom(metaData));
    assertNotNull(metaData.getDeclaredField("jrReloader"));
    assertNotNull(metaData.getDeclaredMethod("jrRefresh", cl.loadClass("org.neo4j.ogm.driver.TypeSystem"), String[].class));
  }

  /** Only a change beyond method bodies marks the metadata dirty; the next use refreshes it once. */
  @Test
  public void refreshesOnceAfterStructuralChange() throws Exception {
    final List<String[]> refreshes = new ArrayList<String[]>();
    JrMetaData metaData = new JrMetaData() {
      public void jrRefresh(Object typeSystem, String[] packages) {
        refreshes.add(packages);
      }
    };
    Neo4JMetaDataReloader reloader = new Neo4JMetaDataReloader(metaData, new String[] { "org.example" });
    Field field = Neo4JMetaDataReloader.class.getDeclaredField("cel");
    field.setAccessible(true);
    ClassEventListener listener = (ClassEventListener) field.get(reloader);

    listener.onClassEvent(ClassEventListener.EVENT_RELOADED, getClass(), EnumSet.of(ChangeType.ONLY_BODY));
    reloader.checkDirty();
    assertTrue(refreshes.isEmpty());
    listener.onClassEvent(ClassEventListener.EVENT_RELOADED, getClass(), EnumSet.noneOf(ChangeType.class));
    reloader.checkDirty();
    reloader.checkDirty();
    assertEquals(1, refreshes.size());
    assertEquals("org.example", refreshes.get(0)[0]);
  }
}
