/*
 * Builds a module identifier from Maven coordinates or, failing that, the module name, and makes
 * it path- and URL-safe.
 */
package org.zeroturnaround.jrebel.ide.common.remote;

import org.zeroturnaround.jrebel.ide.common.utils.SystemUtils;

public class RebelRemoteModuleName {

    public static String constructSafeName(String moduleName, String mavenGroupId, String mavenArtifactId) {
        String id = moduleName;
        // Both ids must be non-null; "org.example" and "app" give "org.example.app" before
        // sanitising.
        if (mavenGroupId != null && mavenArtifactId != null) {
            id = mavenGroupId + "." + mavenArtifactId;
        }
        return SystemUtils.ensurePathAndURLSafeName(id);
    }

}
