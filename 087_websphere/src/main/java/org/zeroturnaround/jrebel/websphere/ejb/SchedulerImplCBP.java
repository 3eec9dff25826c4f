/*
 * Rewrites the scheduler's createTaskGroup so that a duplicate-key failure while writing a
 * registry value to the task store counts as success instead of an error. process first checks
 * that TaskStore declares setNewDBRegValue and changes nothing otherwise. getCachingPolicy runs
 * the same check, so the cached bytecode matches the class pool it came from.
 */
package org.zeroturnaround.jrebel.websphere.ejb;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.javarebel.integration.support.CBPs;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;

public class SchedulerImplCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {

    // The added helper calls TaskStore.setNewDBRegValue, so it would not compile against a
    // TaskStore without that method.
    if (!hasRegDb(cp))
      return;

    // The helper returns true when the SQLException is an integrity-constraint violation or the
    // store's DB helper calls it a duplicate key, and rethrows any other error. Every
    // setNewDBRegValue call in createTaskGroup is redirected to it, with $0 as the receiving
    // store.
    CBPs
      .process(cp, ctClass)
      .importPackage("java.sql")
      .importPackage("com.ibm.ws.scheduler")
      .addMethod("private boolean jrSetNewDBRegValue(TaskStore ts, Connection con, String uniqueKey, String value) throws SQLException {" +
          "  try {" +
          "    return ts.setNewDBRegValue(con, uniqueKey, value);" +
          "  }" +
          "  catch (SQLException e) {" +
          "    if (e instanceof SQLIntegrityConstraintViolationException || ts.getDBHelper().isDuplicateKey(e)) {" +
          "      return true;" +
          "    }" +
          "    throw e;" +
          "  }" +
          "  return false;" +
          "}")
      .instrument("createTaskGroup", CBPs.replaceMethodCall("setNewDBRegValue", "$_ = jrSetNewDBRegValue($0, $1, $2, $3);"));
  }

  private boolean hasRegDb(ClassPool cp) {
    CtClass taskStore = cp.getOrNull("com.ibm.ws.scheduler.TaskStore");
    return taskStore != null && JavassistUtil.hasDeclaredMethod(taskStore, "setNewDBRegValue");
  }

  @Override
  protected CachingPolicy getCachingPolicy(ClassPool cp, ClassLoader cl) {
    // Keying the cache on this flag keeps pools with the method and pools without it from sharing
    // processed bytecode.
    return CachingPolicy.keyOnFlags(hasRegDb(cp));
  }
}
