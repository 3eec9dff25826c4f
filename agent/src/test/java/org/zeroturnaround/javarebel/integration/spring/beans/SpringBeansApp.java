package org.zeroturnaround.javarebel.integration.spring.beans;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

import org.apache.camel.CamelContext;
import org.apache.camel.ProducerTemplate;
import org.springframework.beans.factory.xml.XmlBeanDefinitionReader;
import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.support.GenericWebApplicationContext;

import com.sun.xml.ws.transport.http.servlet.WSServletDelegate;
import com.sun.xml.ws.transport.http.servlet.WSSpringServlet;

/**
 * The test application of {@link SpringBeansPluginTest}: a Spring Integration gateway and a Camel
 * route (integration.xml, in a ClassPathXmlApplicationContext) and a Metro endpoint behind the
 * jaxws-spring servlet (metro.xml, in a GenericWebApplicationContext). Each 200 ms it asks all three
 * and prints their answers where they changed: the gateway's, the route's, and whether the
 * endpoint's servlet adapters were rebuilt (once per context whose beans' event names the endpoint).
 */
public class SpringBeansApp {

  public static void main(String[] args) throws Exception {
    ClassPathXmlApplicationContext integration = new ClassPathXmlApplicationContext("integration.xml");
    ProducerTemplate camel = integration.getBean(CamelContext.class).createProducerTemplate();

    ServletContext servletContext = (ServletContext) proxy(ServletContext.class, null);
    GenericWebApplicationContext web = new GenericWebApplicationContext(servletContext);
    new XmlBeanDefinitionReader(web).loadBeanDefinitions("classpath:metro.xml");
    web.refresh();
    servletContext = (ServletContext) proxy(ServletContext.class, web);
    WSSpringServlet servlet = new WSSpringServlet();
    servlet.init((ServletConfig) proxy(ServletConfig.class, servletContext));
    Field delegateField = WSSpringServlet.class.getDeclaredField("delegate");
    delegateField.setAccessible(true);
    WSServletDelegate delegate = (WSServletDelegate) delegateField.get(servlet);
    Method getTarget = WSServletDelegate.class.getDeclaredMethod("getTarget", HttpServletRequest.class);
    getTarget.setAccessible(true);
    HttpServletRequest request = (HttpServletRequest) proxy(HttpServletRequest.class, null);

    String last = null;
    Object adapter = null;
    int adapters = 0;
    while (true) {
      String line;
      try {
        Object greeter = integration.getBean("greeter");
        Object greeting = greeter.getClass().getMethod("greet", String.class).invoke(greeter, "Hello");
        Object target = getTarget.invoke(delegate, request);
        if (target != adapter) {
          adapter = target;
          adapters++;
        }
        line = "greet=" + greeting + " route=" + camel.requestBody("direct:greet", "x", String.class) + " ws=" + (adapters > 1 ? "rebuilt" : "first");
      }
      catch (Exception e) {
        line = "failed: " + e;
      }
      if (!line.equals(last))
        System.out.println(line);
      last = line;
      Thread.sleep(200);
    }
  }

  /**
   * The servlet API as the servlet and Metro ask it here: the context holds the web application
   * context; a request is one for /hello.
   */
  static Object proxy(Class<?> type, Object value) {
    return Proxy.newProxyInstance(SpringBeansApp.class.getClassLoader(), new Class<?>[] { type }, (p, m, a) -> {
      switch (m.getName()) {
        case "getAttribute":
          return WebApplicationContext.ROOT_WEB_APPLICATION_CONTEXT_ATTRIBUTE.equals(a[0]) ? value : null;
        case "getServletContext":
          return value;
        case "getRequestURI":
        case "getServletPath":
          return "/hello";
        case "getContextPath":
          return "";
        case "getInitParameterNames":
        case "getAttributeNames":
          return java.util.Collections.emptyEnumeration();
        case "hashCode":
          return System.identityHashCode(p);
        case "equals":
          return p == a[0];
        case "toString":
          return type.getSimpleName();
        default:
          return m.getReturnType() == boolean.class ? Boolean.FALSE : m.getReturnType() == int.class ? 0 : null;
      }
    });
  }
}
