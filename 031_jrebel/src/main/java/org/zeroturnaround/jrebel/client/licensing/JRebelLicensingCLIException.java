package org.zeroturnaround.jrebel.client.licensing;

import org.zeroturnaround.javarebel.Licensing.ActivationException;

/**
 * A licensing command that the agent jar could not answer: the child JVM failed, gave an exit
 * code the protocol doesn't know, or an answer that can't be read. It carries no licensing fault
 * code (0); the message tells what happened.
 */
public class JRebelLicensingCLIException extends ActivationException {

    private static final long serialVersionUID = 1L;

    private final int exitCode;

    public JRebelLicensingCLIException(String message, int exitCode) {
        this(message, exitCode, null);
    }

    public JRebelLicensingCLIException(String message, int exitCode, Throwable cause) {
        super(0, cause instanceof Exception ? (Exception) cause : null, message);
        this.exitCode = exitCode;
    }

    /** @return the exit code of the agent jar's run, -1 where it couldn't be run */
    public int getExitCode() {
        return exitCode;
    }
}
