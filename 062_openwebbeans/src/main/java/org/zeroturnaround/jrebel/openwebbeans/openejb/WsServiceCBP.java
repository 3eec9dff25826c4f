/*
 * Hooks afterApplicationCreated(AppInfo, WebAppInfo) so that OpenEjbReloader records the
 * application, its web app info and this service object. During a reload, a port already present
 * in portAddressRegistry is treated as missing. A class without that method is logged and left
 * unchanged.
 */
package org.zeroturnaround.jrebel.openwebbeans.openejb;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class WsServiceCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("java.util");
    cp.importPackage("org.apache.openejb.assembler.classic");
    cp.importPackage("org.apache.openejb.core.webservices");

    CtMethod afterApplicationCreated;
    try {
      afterApplicationCreated = ctClass.getDeclaredMethod("afterApplicationCreated",
          cp.get(new String[] {"org.apache.openejb.assembler.classic.AppInfo", "org.apache.openejb.assembler.classic.WebAppInfo"}));
    } catch (NotFoundException e) {
      LoggerFactory.getLogger("OpenWebBeans").info("Older tomme: afterApplicationCreated not found");
      return;
    }
    // $1 and $2 are the AppInfo and WebAppInfo arguments, registered after the method body has
    // run.
    afterApplicationCreated.insertAfter("" +
      OpenEjbReloader.class.getName() + ".registerWsService($1, $2, this);"
      );
    afterApplicationCreated.instrument(new ExprEditor() {
      @Override
      public void edit(MethodCall  m) throws CannotCompileException {
        // Every call named get in the method is rewritten, and its result is cast to PortInfo.
        // While reloading, the result becomes null when any port that getPorts returns for its id,
        // WSDL service and interface has the same port id. Outside a reload, or when the registry
        // or the result is null, the value passes through unchanged.
        if ("get".equals(m.getMethodName())) {
          m.replace("PortInfo pi = (PortInfo)$proceed($$);" +
            "if (pi != null && portAddressRegistry != null && " +
            OpenEjbReloader.class.getName() + ".isReloading()) {" +
            "  Set portAddresses = portAddressRegistry.getPorts(pi.portId, pi.wsdlService, pi.seiInterfaceName);" +
            "  Iterator it = portAddresses.iterator();" +
            "  while (it.hasNext()) {" +
            "    PortAddress o = (PortAddress)it.next();" +
            "    if (o.getPortId().equals(pi.portId)) {" +
            "      pi = null;" +
            "      break;" +
            "    }" +
            "  }" +
            "}" +
            "$_ = pi;"
          );
        }
      }
    });
  }
}
