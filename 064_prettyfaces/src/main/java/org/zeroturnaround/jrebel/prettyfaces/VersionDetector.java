/*
 * Builds a version detector for the PrettyFaces class target from two detectors listed in order:
 * the package implementation version of target, then the Maven metadata for com.ocpsoft
 * prettyfaces-core.
 */
package org.zeroturnaround.jrebel.prettyfaces;

import org.zeroturnaround.javarebel.util.FirstFoundVersionDetector;
import org.zeroturnaround.javarebel.util.FrameworkVersionDetector;
import org.zeroturnaround.javarebel.util.FrameworkVersionDetectors;
import org.zeroturnaround.javarebel.util.MavenVersionDetector;

public class VersionDetector extends FirstFoundVersionDetector {

    public VersionDetector(Class<?> target) {
        super(new FrameworkVersionDetector[] {
            FrameworkVersionDetectors.byPackageImpl(target),
            new MavenVersionDetector(target, "com.ocpsoft", "prettyfaces-core")
        });
    }

}
