package org.zeroturnaround.jrebel.ide.common.remote;

import org.zeroturnaround.jrebel.ide.common.utils.SystemUtils;

/** This class is responsible for obtaining module's name that can be used in remoting protocol. */
public class RebelRemoteModuleName {
  /**
   * Sanitize module name.
   *
   * @param name old module name
   * @return sanitized name
   * @deprecated Use <code>{@link SystemUtils#ensurePathAndURLSafeName(String)}</code>
   */
  @Deprecated
  public static String sanitizeName(String name) {
    return SystemUtils.ensurePathAndURLSafeName(name);
  }

  /**
   * Return maven module id or module name if maven shorts aren't available.
   *
   * @param moduleName full module name
   * @param mavenGroupId maven group id
   * @param mavenArtifactId maven artifact id
   * @return Module name (maven group / artifact or full module name)
   */
  public static String constructModuleName(String moduleName, String mavenGroupId, String mavenArtifactId) {
    // Both Maven ids must be non-null; if only one is set, the full module name is used. Empty
    // strings still count as set.
    if (mavenGroupId != null && mavenArtifactId != null) {
      // For example, group "org.example" and artifact "core" give "org.example.core".
      return mavenGroupId + "." + mavenArtifactId;
    } else {
      // Returned unchanged, so a null moduleName yields null.
      return moduleName;
    }
  }
}
