/*
 * Instruments a Payara instance class so that, inside event, its instance descriptor is read
 * through a synchronized getter, and initialiseInstanceDescriptor is skipped for SERVER_READY and
 * APPLICATION_STARTED events. A logger field records each initialiseInstanceDescriptor call with
 * its stack trace. If the class has no getMyInstanceDescriptor, one is generated. When a me field
 * exists, the generated getter initialises it lazily; otherwise it casts the result of
 * descriptor.get(). Calls to initialiseInstanceDescriptor that remain in event run while holding
 * the target's monitor.
 */
package org.zeroturnaround.jrebel.glassfish.fixes;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.FieldAccess;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;

public class PayaraInstanceImplCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("fish.payara.appserver.micro.services.data.InstanceDescriptorImpl");
    cp.importPackage("org.glassfish.api.event.EventTypes");
    cp.importPackage("org.glassfish.internal.deployment.Deployment");
    // Lets the added field's source name Logger and LoggerFactory without a package.
    cp.importPackage("org.zeroturnaround.javarebel");

    ctClass.addField(CtField.make("private Logger jrLog = LoggerFactory.getLogger(\"Payara-5-race\");", ctClass));

    // A getter is generated only when the class lacks one. Both variants are synchronized on this.
    if (!JavassistUtil.hasDeclaredMethod(ctClass, "getMyInstanceDescriptor")) {
      // The me variant runs initialiseInstanceDescriptor on the first null read and returns the
      // field, so callers get an initialised descriptor.
      if (JavassistUtil.hasDeclaredField(ctClass, "me")) {
        ctClass.addMethod(CtNewMethod.make("private synchronized InstanceDescriptorImpl getMyInstanceDescriptor() {"
            + "  if (me == null) {"
            + "    initialiseInstanceDescriptor();"
            + "  }"
            + "  return me;"
            + "}", ctClass));
      } else {
        ctClass.addMethod(CtNewMethod.make("private synchronized InstanceDescriptorImpl getMyInstanceDescriptor() {"
            + "  return (InstanceDescriptorImpl) descriptor.get();"
            + "}", ctClass));
      }
    }

    CtMethod ctMethod = ctClass.getDeclaredMethod("initialiseInstanceDescriptor");
    // The new Throwable is passed only so that each log entry carries the caller's stack.
    ctMethod.insertBefore("jrLog.info(\"initialiseInstanceDescriptor called\", new Throwable());");

    ctMethod = ctClass.getDeclaredMethod("event");
    // The local is declared on event before any code is inserted, so both the insertBefore block
    // and the replaced calls below can read and write it.
    ctMethod.addLocalVariable("shouldSkipInitialize", cp.get(boolean.class.getName()));
    // The value is set once per event call: true for SERVER_READY or APPLICATION_STARTED, false
    // for any other event.
    ctMethod.insertBefore("{"
        + "  if ($1.is(EventTypes.SERVER_READY) || $1.is(Deployment.APPLICATION_STARTED)) {"
        + "    shouldSkipInitialize = true;"
        + "  }"
        + "  else {"
        + "    shouldSkipInitialize = false;"
        + "  }"
        + "}");

    ctMethod.instrument(new ExprEditor() {
      @Override
      public void edit(FieldAccess f) throws CannotCompileException {
        // Only reads of me inside event are redirected. Writes still go straight to the field.
        if (f.isReader() && "me".equals(f.getFieldName())) {
          f.replace("$_ = getMyInstanceDescriptor();");
        }
      }

      @Override
      public void edit(MethodCall m) throws CannotCompileException {
        if ("initialiseInstanceDescriptor".equals(m.getMethodName())) {
          // $0 is the call's target, so the original call runs holding that object's monitor. When
          // the target is this, that is the same lock the synchronized getter takes, so
          // initialisation cannot overlap with a getter call.
          m.replace("{"
              + "  if (!shouldSkipInitialize) {"
              + "    synchronized ($0) {"
              + "      $proceed($$);"
              + "    }"
              + "  }"
              + "}");
        }
      }
    });
  }
}
