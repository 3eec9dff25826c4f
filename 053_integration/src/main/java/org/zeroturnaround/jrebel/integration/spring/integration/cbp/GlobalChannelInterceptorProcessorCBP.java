/*
 * Rewrites the processed class so channels get their matching interceptors again after a reload.
 * Inside addMatchingInterceptors, each channel that receives an interceptor and is a
 * ReloadableChannel registers the processor as its reload listener. The added onChannelReload then
 * reruns addMatchingInterceptors for that channel.
 */
package org.zeroturnaround.jrebel.integration.spring.integration.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.jrebel.integration.spring.integration.ChannelReloadListener;
import org.zeroturnaround.jrebel.integration.spring.integration.ReloadableChannel;

public class GlobalChannelInterceptorProcessorCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(final ClassPool cp, final ClassLoader cl, final CtClass ctClass) throws Exception {
    // These imports let the Javassist source strings below use short type names.
    cp.importPackage("java.util");
    cp.importPackage("org.springframework.integration.channel");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");
    cp.importPackage(ReloadableChannel.class.getName());

    // The channel type is read from addMatchingInterceptors' first parameter, so the generated
    // instanceof and cast match whatever type the processed class declares there.
    final CtClass channelTypeInAddMatchingInterceptors = ctClass.getDeclaredMethod("addMatchingInterceptors")
                                                                .getParameterTypes()[0];
    ctClass.addInterface(cp.get(ChannelReloadListener.class.getName()));
    // Objects that are not of that channel type are ignored, so a reload of an unrelated bean does
    // nothing.
    ctClass.addMethod(CtMethod.make("public void onChannelReload(String beanName, Object channel) {" +
                                    "  if (channel instanceof " + channelTypeInAddMatchingInterceptors.getName() + ") {" +
                                    "    addMatchingInterceptors((" + channelTypeInAddMatchingInterceptors.getName() +
                                    ") channel, beanName);" +
                                    "  }" +
                                    "}", ctClass));

    ctClass.getDeclaredMethod("addMatchingInterceptors").instrument(new ExprEditor() {
      @Override
      public void edit(MethodCall m) throws CannotCompileException {
        // Only addInterceptor calls made inside addMatchingInterceptors are rewritten.
        if ("addInterceptor".equals(m.getMethodName())) {
          // $proceed($$) makes the original call with its arguments, and $_ keeps its result. The
          // call target $0, if reloadable, then gets this processor as its listener, and that is
          // what later leads to onChannelReload.
          m.replace("$_ = $proceed($$);" +
                    "if ($0 instanceof ReloadableChannel) {" +
                    "  ((ReloadableChannel) $0).registerReloadListener(this);" +
                    "}");
        }
      }
    });
  }
}
