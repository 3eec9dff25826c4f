/*
 * Holds an immutable registration status code with a message. Each is-method compares the code
 * with one value, so at most one returns true, and a code matching none, such as 16, makes all
 * four false.
 */
package org.zeroturnaround.jrebel.client.licensing;

public class PendingStatus {

    /** Registration is pending confirmation. */
    public static final int REBEL_CLIENT_PENDING = 12;

    /** Registration is confirmed. */
    public static final int REBEL_CLIENT_CONFIRMED = 13;

    /** Waiting for the registration to be confirmed has timed out. */
    public static final int REBEL_CLIENT_TIMED_OUT = 14;

    private final int status;
    private final String message;

    public PendingStatus(int status, String message) {
        this.status = status;
        this.message = message;
    }

    public boolean isTimeout() {
        return status == REBEL_CLIENT_TIMED_OUT;
    }

    public boolean isConfirmed() {
        return status == REBEL_CLIENT_CONFIRMED;
    }

    public boolean isPending() {
        return status == REBEL_CLIENT_PENDING;
    }

    public boolean isConfirmationEmailFailed() {
        // Unlike codes 12 to 14, code 15 has no named constant.
        return status == 15;
    }

    public String getMessage() {
        return message;
    }
}
