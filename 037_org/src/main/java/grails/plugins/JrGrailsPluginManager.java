/*
 * Declares a callback for passing a changed file and its class.
 */
package grails.plugins;

import java.io.File;

public interface JrGrailsPluginManager {
    void jrInformOfClassChange(File file, Class<?> aClass);
}
