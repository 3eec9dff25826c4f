package org.zeroturnaround.javarebel.integration.servlet;

import java.io.IOException;
import java.lang.invoke.MethodType;
import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jakarta.servlet.ServletContext;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.zeroturnaround.javarebel.RebelServletContext;
import org.zeroturnaround.javarebel.ServletIntegrationFactory;

/**
 * Test application, run by {@link JakartaServletContainersTest} in a child JVM with the test
 * agent: an embedded jakarta servlet container (args[0]: tomcat, jetty or undertow; the server's
 * jars are on the class path, so it is driven by reflection) that serves {@link Page} at /app/*,
 * and prints the port it listens on. Two more arguments: the web application's folder (Tomcat's)
 * and, where not empty, a Vaadin route class that Vaadin's route registry initializer is started
 * with (Tomcat and Undertow).
 */
public class JakartaServer {

  /** Answers "servlet"; at /app/realpath the application's real path of /page.html and the container's. */
  public static class Page extends HttpServlet {
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
      ServletContext ctx = getServletContext();
      resp.getWriter().print(!"/realpath".equals(req.getPathInfo()) ? "servlet" : ctx.getRealPath("/page.html") + "\n"
          + ServletIntegrationFactory.getInstance().getTransparentRealPath((RebelServletContext) ctx, "/page.html"));
    }
  }

  public static void main(String[] args) throws Exception {
    int port = "tomcat".equals(args[0]) ? tomcat(args[1], args[2]) : "jetty".equals(args[0]) ? jetty() : undertow(args[2]);
    System.out.println("port " + port);
    Thread.sleep(Long.MAX_VALUE);
  }

  private static int tomcat(String docBase, String route) throws Exception {
    Object tomcat = Class.forName("org.apache.catalina.startup.Tomcat").getConstructor().newInstance();
    call(tomcat, "setBaseDir", Files.createTempDirectory("tomcat").toString());
    call(tomcat, "setPort", 0);
    Object context = call(tomcat, "addContext", "/app", docBase);
    call(tomcat, "addServlet", "/app", "page", new Page());
    call(context, "addServletMappingDecoded", "/*", "page");
    for (Map.Entry<Class<?>, Set<Class<?>>> e : vaadin(route).entrySet())
      call(context, "addServletContainerInitializer", e.getKey().getConstructor().newInstance(), e.getValue());
    Object connector = call(tomcat, "getConnector");
    call(tomcat, "start");
    return (Integer) call(connector, "getLocalPort");
  }

  private static int jetty() throws Exception {
    Object server = Class.forName("org.eclipse.jetty.server.Server").getConstructor(int.class).newInstance(0);
    Object context = create("org.eclipse.jetty.ee10.servlet.ServletContextHandler");
    call(context, "setContextPath", "/app");
    call(context, "addServlet", new Page(), "/*");
    call(server, "setHandler", context);
    call(server, "start");
    return (Integer) call(((Object[]) call(server, "getConnectors"))[0], "getLocalPort");
  }

  private static int undertow(String route) throws Exception {
    Class<?> servlets = Class.forName("io.undertow.servlet.Servlets");
    Object servlet = call(call(servlets, "servlet", "page", Page.class), "addMapping", "/*");
    Object servletArray = Array.newInstance(servlet.getClass(), 1);
    Array.set(servletArray, 0, servlet);
    Object deployment = call(servlets, "deployment");
    call(deployment, "setClassLoader", JakartaServer.class.getClassLoader());
    call(deployment, "setContextPath", "/");
    call(deployment, "setDeploymentName", "app");
    call(deployment, "addServlets", servletArray);
    for (Map.Entry<Class<?>, Set<Class<?>>> e : vaadin(route).entrySet())
      call(deployment, "addServletContainerInitializer", Class.forName("io.undertow.servlet.api.ServletContainerInitializerInfo")
          .getConstructor(Class.class, Set.class).newInstance(e.getKey(), e.getValue()));
    Object manager = call(call(servlets, "defaultContainer"), "addDeployment", deployment);
    call(manager, "deploy");
    Object builder = call(Class.forName("io.undertow.Undertow"), "builder");
    call(builder, "addHttpListener", 0, "localhost");
    call(builder, "setHandler", call(manager, "start"));
    Object undertow = call(builder, "build");
    call(undertow, "start");
    Object listener = ((List<?>) call(undertow, "getListenerInfo")).get(0);
    return ((InetSocketAddress) call(listener, "getAddress")).getPort();
  }

  /** Where the route is not empty, Vaadin's lookup and route registry initializers, each with the classes it starts with. */
  private static Map<Class<?>, Set<Class<?>>> vaadin(String route) throws Exception {
    Map<Class<?>, Set<Class<?>>> initializers = new LinkedHashMap<Class<?>, Set<Class<?>>>();
    if (!route.isEmpty()) {
      initializers.put(Class.forName("com.vaadin.flow.server.startup.LookupServletContainerInitializer"),
          new HashSet<Class<?>>(Collections.singleton(Class.forName("com.vaadin.flow.di.LookupInitializer"))));
      initializers.put(Class.forName("com.vaadin.flow.server.startup.RouteRegistryInitializer"),
          new HashSet<Class<?>>(Collections.singleton(Class.forName(route))));
    }
    return initializers;
  }

  private static Object create(String className) throws Exception {
    return Class.forName(className).getConstructor().newInstance();
  }

  /** Calls the public method of that name that takes the arguments; on a Class, its static one. */
  private static Object call(Object target, String name, Object... args) throws Exception {
    Class<?> c = target instanceof Class ? (Class<?>) target : target.getClass();
    for (Method m : c.getMethods()) {
      if (m.getName().equals(name) && takes(m.getParameterTypes(), args))
        return m.invoke(target instanceof Class ? null : target, args);
    }
    throw new NoSuchMethodException(c.getName() + "." + name);
  }

  private static boolean takes(Class<?>[] types, Object[] args) {
    if (types.length != args.length)
      return false;
    for (int i = 0; i < types.length; i++) {
      if (!MethodType.methodType(types[i]).wrap().returnType().isInstance(args[i]))
        return false;
    }
    return true;
  }
}
