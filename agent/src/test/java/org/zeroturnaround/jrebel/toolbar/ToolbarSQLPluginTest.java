package org.zeroturnaround.jrebel.toolbar;

import static org.junit.Assert.*;

import java.net.*;
import java.sql.*;
import java.util.*;

import javax.servlet.http.*;

import org.junit.Test;
import org.zeroturnaround.javarebel.*;
import org.zeroturnaround.javarebel.agent.*;

public class ToolbarSQLPluginTest {

  static Driver driver;

  public static class Page extends HttpServlet {
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws java.io.IOException {
      try (Connection c = driver.connect("jdbc:h2:mem:toolbar", new Properties())) {
        PreparedStatement insert = c.prepareStatement("INSERT INTO ITEM VALUES (?)");
        insert.setInt(1, 42);
        insert.executeUpdate();
        ResultSet rs = c.createStatement().executeQuery("SELECT COUNT(*) FROM ITEM");
        rs.next();
        resp.getWriter().print("<html><body>" + rs.getInt(1) + "</body></html>");
      }
      catch (SQLException e) {
        throw new java.io.IOException(e);
      }
    }
  }

  /** Jetty serves a page that runs two statements; both are listed for its request. */
  @Test
  public void listsTheStatementsOfARequest() throws Exception {
    AgentIntegration integration = Agent.start(getClass().getClassLoader(), getClass().getClassLoader());
    ClassLoader cl = new PatchingClassLoader(integration, ToolbarPluginTest.jettyJars("org.h2.Driver"));
    driver = (Driver) cl.loadClass("org.h2.Driver").newInstance();
    Connection setup = driver.connect("jdbc:h2:mem:toolbar;DB_CLOSE_DELAY=-1", new Properties());
    assertTrue(setup.getClass().getName().contains("_$$_")); // proxied by ConnectionProxy
    setup.createStatement().execute("CREATE TABLE ITEM (ID INT)");

    Object jetty = ToolbarPluginTest.startJetty(cl, Page.class);
    Class<?> server = jetty.getClass();
    try {
      URL page = ((URI) server.getMethod("getURI").invoke(jetty)).resolve("/app/page").toURL();
      assertEquals("<html><body>1</body></html>", new Scanner(page.openStream()).useDelimiter("\\A").next());
    }
    finally {
      server.getMethod("stop").invoke(jetty);
    }

    List<RequestData> requests = RequestInfoManagerFactory.getInstance().getAllRequests();
    RequestData request = requests.get(requests.size() - 1);
    assertTrue(request.getUrl().endsWith("/app/page"));
    List<DiagnosticsInfo> sql = DiagnosticsInfoManagerFactory.getInstance().getProvider("SqlQueries", cl)
        .getDiagnosticsInfo(new String[] { "sqlQueries", request.getId() }).getChildren();
    assertEquals(2, sql.size());
    assertEquals("INSERT INTO ITEM VALUES (<mark>42</mark>)", sql.get(0).getChild("sql").getValue());
    assertEquals("SELECT COUNT(*) FROM ITEM", sql.get(1).getChild("sql").getValue());
  }

  /** SQL the database refuses while preparing reaches the application as the database's SQLException. */
  @Test
  public void refusedPrepareThrowsTheSQLException() throws Exception {
    try (Connection c = connect()) {
      c.prepareStatement("SELEC ?");
      fail("prepared");
    }
    catch (SQLException refused) {
    }
  }

  /** A statement the database refuses reaches the application as the database's SQLException. */
  @Test
  public void refusedStatementThrowsTheSQLException() throws Exception {
    try (Connection c = connect()) {
      c.createStatement().executeQuery("SELEC 1");
      fail("executed");
    }
    catch (SQLException refused) {
    }
  }

  /** A proxied connection of the patched H2 driver. */
  static Connection connect() throws Exception {
    AgentIntegration integration = Agent.start(ToolbarSQLPluginTest.class.getClassLoader(), ToolbarSQLPluginTest.class.getClassLoader());
    ClassLoader cl = new PatchingClassLoader(integration, PatchingClassLoader.locationOf("org.h2.Driver"));
    return ((Driver) cl.loadClass("org.h2.Driver").newInstance()).connect("jdbc:h2:mem:refused", new Properties());
  }
}
