/*
 * Creates a fresh ResourceConfig of the same runtime class as a given one through its no-argument
 * constructor, logging success or failure.
 */
package org.glassfish.jersey.server;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.util.MiscUtil;

public abstract class Jersey2Util {

    private static final Logger log = LoggerFactory.getLogger("Jersey2");

    public static ResourceConfig createResourceConfigInstance(final ResourceConfig old) {
        try {
            // Uses the runtime subclass rather than ResourceConfig itself, so any setup in the
            // subclass's constructor runs again; a missing or inaccessible no-argument constructor
            // lands in the catch below.
            final ResourceConfig created = old.getClass().getDeclaredConstructor().newInstance();
            log.info("Transferred state over from new instance of ResourceConfig '{}' to '{}'", created, old);
            return created;
        }
        catch (final ReflectiveOperationException e) {
            log.error("Failed to create a reloadable instance of {}. Constructor reloading might not work", MiscUtil.identityToString(old.getClass()), e);
            // Callers get null instead of an exception, so they must check the result before using
            // it.
            return null;
        }
    }
}
