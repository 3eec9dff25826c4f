/*
 * Plugin entry point that makes eleven registrations with the shared Integration registry during
 * preinit, each pairing a Spring Integration class name with a bytecode processor that rewrites
 * that class as it loads. The host calls checkDependencies to decide whether the plugin applies at
 * all: Spring Integration must be on the class path and the separate spring_plugin must be
 * enabled. The metadata getters supply the id, name and description, and PRODUCT_PREFIX names the
 * logger that the injected code writes to.
 */
package org.zeroturnaround.jrebel.integration.spring.integration;

import org.zeroturnaround.javarebel.ClassResourceSource;
import org.zeroturnaround.javarebel.ConfigurationFactory;
import org.zeroturnaround.javarebel.Integration;
import org.zeroturnaround.javarebel.IntegrationFactory;
import org.zeroturnaround.javarebel.Plugin;
import org.zeroturnaround.jrebel.integration.spring.integration.cbp.AbstractMessageChannelCBP;
import org.zeroturnaround.jrebel.integration.spring.integration.cbp.AbstractMessageProcessingRouterCBP;
import org.zeroturnaround.jrebel.integration.spring.integration.cbp.AbstractSimpleMessageHandlerFactoryBeanCBP;
import org.zeroturnaround.jrebel.integration.spring.integration.cbp.ConsumerEndpointFactoryBeanCBP;
import org.zeroturnaround.jrebel.integration.spring.integration.cbp.GatewayProxyFactoryBeanCBP;
import org.zeroturnaround.jrebel.integration.spring.integration.cbp.GlobalChannelInterceptorProcessorCBP;
import org.zeroturnaround.jrebel.integration.spring.integration.cbp.IntegrationComponentScanRegistrarCBP;
import org.zeroturnaround.jrebel.integration.spring.integration.cbp.IntegrationObjectSupportCBP;
import org.zeroturnaround.jrebel.integration.spring.integration.cbp.MessagingMethodInvokerHelperCBP;
import org.zeroturnaround.jrebel.integration.spring.integration.cbp.MethodInvokingMessageProcessorCBP;
import org.zeroturnaround.jrebel.integration.spring.integration.cbp.ServiceActivatingHandlerCBP;

public class SpringIntegrationPlugin implements Plugin {

  /**
   * Logger name baked into the injected code, for example LoggerFactory.getLogger("SpringInt") in
   * channels, handler factory beans and gateways.
   */
  public static final String PRODUCT_PREFIX = "SpringInt";

  /**
   * No author or website is given; both getters return null.
   */
  public String getAuthor() {
    return null;
  }

  public String getDescription() {
    // Holds an HTML li element rather than plain text.
    return "<li>Supports reloading Spring Integration XML and Javaconfig</li>";
  }

  public String getId() {
    return "spring_integration_plugin";
  }

  public String getName() {
    return "Spring Integration plugin";
  }

  public String getWebsite() {
    return null;
  }

  public void preinit() {
    // Every registration is bound to this plugin's class loader, the loader from which the
    // processor classes themselves were loaded.
    ClassLoader cl = SpringIntegrationPlugin.class.getClassLoader();
    Integration integration = IntegrationFactory.getInstance();

    // Besides rewriting channels, this processor adds NamedBean to IntegrationObjectSupport in the
    // same class pool, so that class must be resolvable there.
    integration.addIntegrationProcessor(cl,
        "org.springframework.integration.channel.AbstractMessageChannel",
        new AbstractMessageChannelCBP());

    // Handler factory beans become non-singletons that rebuild their handler once the handler's
    // backing class is reloaded; routers answer getBackingClass by delegating to their message
    // processor.
    integration.addIntegrationProcessor(cl,
        "org.springframework.integration.config.AbstractSimpleMessageHandlerFactoryBean",
        new AbstractSimpleMessageHandlerFactoryBeanCBP());

    integration.addIntegrationProcessor(cl,
        "org.springframework.integration.config.ConsumerEndpointFactoryBean",
        new ConsumerEndpointFactoryBeanCBP());

    integration.addIntegrationProcessor(cl,
        "org.springframework.integration.config.GlobalChannelInterceptorProcessor",
        new GlobalChannelInterceptorProcessorCBP());

    integration.addIntegrationProcessor(cl,
        "org.springframework.integration.config.IntegrationComponentScanRegistrar",
        new IntegrationComponentScanRegistrarCBP());

    integration.addIntegrationProcessor(cl,
        "org.springframework.integration.context.IntegrationObjectSupport",
        new IntegrationObjectSupportCBP());

    // Gateways restart when their bean definition or their service interface class changes.
    integration.addIntegrationProcessor(cl,
        "org.springframework.integration.gateway.GatewayProxyFactoryBean",
        new GatewayProxyFactoryBeanCBP());

    integration.addIntegrationProcessor(cl,
        "org.springframework.integration.handler.MethodInvokingMessageProcessor",
        new MethodInvokingMessageProcessorCBP());

    integration.addIntegrationProcessor(cl,
        "org.springframework.integration.handler.ServiceActivatingHandler",
        new ServiceActivatingHandlerCBP());

    integration.addIntegrationProcessor(cl,
        "org.springframework.integration.router.AbstractMessageProcessingRouter",
        new AbstractMessageProcessingRouterCBP());

    // Both package locations of the helper class are listed, so one processor instance covers
    // whichever of them the application's Spring Integration contains.
    integration.addIntegrationProcessor(cl,
        new String[] {
            "org.springframework.integration.util.MessagingMethodInvokerHelper",
            "org.springframework.integration.handler.support.MessagingMethodInvokerHelper"
        },
        new MessagingMethodInvokerHelperCBP());
  }

  public boolean checkDependencies(ClassLoader cl, ClassResourceSource crs) {
    // Both conditions must hold: the DirectChannel class file must be visible through crs, and
    // spring_plugin must be enabled in the configuration; if either fails the plugin is not
    // applied.
    return crs.getClassResource("org.springframework.integration.channel.DirectChannel") != null
        && ConfigurationFactory.getInstance().isPluginEnabled("spring_plugin");
  }

}
