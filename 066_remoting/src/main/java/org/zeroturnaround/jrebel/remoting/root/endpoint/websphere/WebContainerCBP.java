/*
 * Edits a web container's `handleRequest` so that a `get` call on its `_cacheMap` first asks
 * WebSphereUtil whether the request is a remoting request. If it is, the handler runs on the
 * current thread and `handleRequest` returns. Otherwise the lookup proceeds as before. The
 * injected code relies on `hreq` and `hres` being visible inside `handleRequest`.
 */
package org.zeroturnaround.jrebel.remoting.root.endpoint.websphere;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class WebContainerCBP extends CacheAwareJavassistClassBytecodeProcessor {
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    ctClass.getDeclaredMethod("handleRequest").instrument(new ExprEditor() {
      public void edit(MethodCall m) throws CannotCompileException {
        if ("get".equals(m.getMethodName())) {
          m.replace(""
                        + "{"
                        + "  if (_cacheMap == $0) {"
                        + "    Runnable remotingHandler = " + WebSphereUtil.class.getName() + ".interceptRemotingRequest(hreq, hres);"
                        + "    if (remotingHandler != null) {"
                        + "      remotingHandler.run();"
                        + "      return;"
                        + "    } else {"
                        + "      $_ = $proceed($$);"
                        + "    }"
                        + "  } else {"
                        + "    $_ = $proceed($$);"
                        + "  }"
                        + "}");
        }
      }
    });
  }
}
