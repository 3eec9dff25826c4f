package org.zeroturnaround.jrebel.client.licensing;

/**
 * The state of an activation still in progress (e.g. a registration waiting for its confirmation
 * e-mail), as a fault code of the licensing and its message.
 */
public class ActivationStatus extends PendingStatus {

    /** The registration has been activated. */
    public static final int REBEL_CLIENT_ACTIVATED = 16;

    private final int status;

    public ActivationStatus(int status, String message) {
        super(status, message);
        this.status = status;
    }

    public int getStatus() {
        return status;
    }

    public boolean isActivated() {
        return status == REBEL_CLIENT_ACTIVATED;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof ActivationStatus)) {
            return false;
        }
        ActivationStatus other = (ActivationStatus) obj;
        return status == other.status
            && (getMessage() == null ? other.getMessage() == null : getMessage().equals(other.getMessage()));
    }

    @Override
    public int hashCode() {
        return status;
    }

    @Override
    public String toString() {
        return "ActivationStatus[" + status + ", " + getMessage() + "]";
    }
}
