/*
 * Wraps the asset-pipeline plugin's application-context closure so that, for plugin versions not
 * starting with "1." in war deployments under a `RebelServletContext`, a filesystem asset resolver
 * for the source `grails-app/assets` directory is registered before the original closure runs. The
 * wrapper is a `MethodClosure` bound to an anonymous object's method. When asked for its
 * `application` property, it returns a Javassist proxy of `GrailsApplication` whose
 * `isWarDeployed` answers false and whose other calls go to the real application. The two closures
 * swap delegates so that delegated lookups in the original pass through the wrapper.
 */
package org.zeroturnaround.jrebel.grails2.util;

import asset.pipeline.AssetPipelineConfigHolder;
import asset.pipeline.fs.FileSystemAssetResolver;

import grails.util.Metadata;

import groovy.lang.Closure;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.codehaus.groovy.grails.commons.GrailsApplication;
import org.codehaus.groovy.runtime.MethodClosure;
import org.springframework.context.ApplicationContext;
import org.zeroturnaround.bundled.javassist.util.proxy.MethodFilter;
import org.zeroturnaround.bundled.javassist.util.proxy.MethodHandler;
import org.zeroturnaround.bundled.javassist.util.proxy.ProxyFactory;
import org.zeroturnaround.bundled.javassist.util.proxy.ProxyObject;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.RebelServletContext;

public class Assets20PluginInterceptor {
   
   private static final Logger log = LoggerFactory.getLogger("Grails2");
   
   /**
    * One shared factory is created per class load; each proxy request calls `createClass` on it.
    */
   public static final GrailsApplicationProxyFactory FACTORY = new GrailsApplicationProxyFactory();

   /**
    * The original closure is returned unchanged in three cases: a version like "1.8.7", a non-war
    * deployment, or a servlet context that is not a `RebelServletContext`.
    */
   public static Closure intercept(final Closure originalClosure, final Object servletContext, final Object version) {
      if (version.toString().startsWith("1.")) {
        // only 2.0+ asset-pipeline plugin is intercepted
        return originalClosure;
      }    
      if (!Metadata.getCurrent().isWarDeployed()) {
        // only war deployments are intercepted
        return originalClosure;
      }
      if (servletContext instanceof RebelServletContext) {
         final RebelServletContext rebelServletContext = (RebelServletContext) servletContext;
         Object proxy = new Object() {
            void doWithApplicationContext(ApplicationContext ctx) {
               // The base directory comes from `AssetsUtil`, cached per context. For a base of
               // `/work/app`, the resolver path on Unix is `/work/app/grails-app/assets`. The
               // resolver is registered before the original closure is called.
               String basePath = AssetsUtil.getApplicationBaseDir(rebelServletContext);
               if (basePath != null) {
                  log.info("Adding asset resolver for rebel.xml path {} ", basePath);
                  AssetPipelineConfigHolder.registerResolver(new FileSystemAssetResolver("rebel-application", basePath + File.separator + "grails-app" + File.separator + "assets"));
               } else {
                  log.info("Not base application path found for servlet context {}", rebelServletContext);
               }
               originalClosure.call(ctx);
            }
         };
         // Only `application` is overridden. Each read wraps the current application in a fresh
         // proxy, so later changes to the underlying property are still seen.
         MethodClosure closure = new MethodClosure(proxy, "doWithApplicationContext") {
            @Override
            public Object getProperty(String property) {
               if (!"application".equals(property)) {
                  return super.getProperty(property);
               }
               return getApplicationProxy(
                  new IsWarDeployedHandler((GrailsApplication) super.getProperty(property))
               );
            }
         };
         // The wrapper takes over the original's delegate before the original is pointed at the
         // wrapper; reversing the order would make the wrapper delegate to itself.
         closure.setDelegate(originalClosure.getDelegate());
         originalClosure.setDelegate(closure);
         return closure;
      }
      return originalClosure;
   }

   /**
    * The proxy class implements `GrailsApplication` through the factory, and the handler is
    * attached per instance, so each proxy forwards to its own target.
    */
   private static GrailsApplication getApplicationProxy(MethodHandler methodHandler) {
      GrailsApplication proxy = null;
      try {
         proxy = (GrailsApplication) FACTORY.createClass().newInstance();
      } catch (InstantiationException e) {
         log.error("Proxy factory creation failed with ", e);
      } catch (IllegalAccessException e) {
         log.error("Proxy factory creation failed with ", e);
      }
      ((ProxyObject) proxy).setHandler(methodHandler);
      return proxy;
   }

   private static class GrailsApplicationProxyFactory extends ProxyFactory {
      public GrailsApplicationProxyFactory() {
         // `finalize` is excluded so that garbage collection of a proxy is not routed into the
         // handler and on to the real application.
         setFilter(new MethodFilter() {
            public boolean isHandled(Method m) {
               return !m.getName().equals("finalize");
            }
         });
         setInterfaces(new Class[]{GrailsApplication.class});
      }
   }

   private static class IsWarDeployedHandler implements MethodHandler {
      GrailsApplication target;
      public IsWarDeployedHandler(GrailsApplication target) {
         this.target = target;
      }

      /**
       * `isWarDeployed` is answered with `FALSE` without touching the target. Other methods are
       * invoked reflectively on the wrapped application, and an `InvocationTargetException` is
       * unwrapped so callers see the exception the target actually threw.
       */
      public Object invoke(Object self, Method thisMethod, Method proceed, Object[] args) throws Throwable {
         try {
            if ("isWarDeployed".equals(thisMethod.getName())) {
               return Boolean.FALSE;
            }
            return thisMethod.invoke(target, args);
         } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            throw cause;
         }
      }
   }
}
