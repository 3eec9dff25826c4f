package org.zeroturnaround.javarebel.integration.spring.annotations;

/**
 * The component scan type under the package name that the Grails 3 integration uses.
 */
public interface JrComponentScanner extends org.zeroturnaround.javarebel.integration.spring.context.annotations.JrComponentScanner {
}
