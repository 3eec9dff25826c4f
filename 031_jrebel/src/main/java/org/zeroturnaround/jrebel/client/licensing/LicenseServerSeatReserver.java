/*
 * Keeps a license-server seat reserved by running a daemon thread that calls reserveSeat once a
 * minute. The thread first reads the licensing status once and exits at once if that fails or the
 * license does not qualify. The static flags and lock are shared by callers and the worker: start
 * creates the thread only when started is false, and stop clears both flags and wakes the waiting
 * thread so its loop ends.
 */
package org.zeroturnaround.jrebel.client.licensing;

import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;

/**
 * Periodically reserves the seat on the license server.
 *
 */
public final class LicenseServerSeatReserver {

    private static volatile boolean started = false;

    private static volatile boolean running = false;

    private static Thread thread;

    private static final Object syncLock = new Object();

    public static void start(final JRebelLicensing licensing) {
        start(licensing, null);
    }

    public static void start(final JRebelLicensing licensing, final ExceptionHandler exceptionHandler) {
        // started keeps a second thread from being created; it is reset on early exit or stop so
        // that a later start can run again.
        if (!started) {
            started = true;

            thread = new Thread(new Runnable() {
                public void run() {
                    LicensingStatus status;

                    try {
                        status = licensing.getLicensingStatus();
                    } catch (Throwable ex) {
                        // Any Throwable goes to the optional handler, and is simply dropped when
                        // the handler is null.
                        if (exceptionHandler != null)
                            exceptionHandler.onException(ex);
                        started = false;
                        running = false;
                        return;
                    }
                    // Seats are reserved only for license server licenses that are not offline leases.
                    if (!hasLicenseServerLicense(status) || status.license.isOfflineLease()) {
                        started = false;
                        running = false;
                        return;
                    }

                    running = true;
                    while (running) {
                        doPeriodic(licensing);

                        try {
                            synchronized (syncLock) {
                                // Waiting on syncLock instead of sleeping lets the notifyAll in
                                // stop end the wait early, after which the loop sees running as
                                // false.
                                syncLock.wait(getDelay());
                            }
                        } catch (java.lang.InterruptedException e) {
                            // Interrupted, looping
                        }
                    }
                }
            });
            thread.setDaemon(true);
            thread.start();
        }
    }

    public static void stop() {
        synchronized (syncLock) {
            running = false;
            started = false;
            syncLock.notifyAll();
        }
    }

    private static void doPeriodic(JRebelLicensing licensing) {
        try {
            licensing.reserveSeat();

        } catch (org.zeroturnaround.javarebel.Licensing.ActivationException ignore) {
            JRebelClientAdapter.getInstance().error(ignore);
        }
    }

    private static long getDelay() {
        // One minute between reserve calls
        return 1000 * 60;
    }

    private static boolean hasLicenseServerLicense(LicensingStatus status) {
        // True only when both status and license are present and the license source is 2 or 3.
        return status != null && status.license != null &&
                (2 == status.license.getLicenseSource()
                        || 3 == status.license.getLicenseSource());
    }

    public interface ExceptionHandler {
        void onException(Throwable t);
    }
}
