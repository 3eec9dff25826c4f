package org.zeroturnaround.jrebel.openwebbeans.openejb.naming;

import java.util.Map;

/**
 * Added to OpenEJB's IvmContext by IvmContextCBP: binds many names at once, replacing what was
 * bound under them.
 */
public interface JrIvmContext {

  void bulkRebind(Map<String, Object> bindings);
}
