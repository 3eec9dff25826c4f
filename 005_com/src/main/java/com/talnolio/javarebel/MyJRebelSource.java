/*
 * Gets a license from a MyJRebel subscription token held by a SubscriptionTokenProvider. With no
 * stored token it returns null. If the token cannot be fetched, or is invalid or expired, it
 * throws a LicenseException; otherwise the token becomes a License through LicenseFactory.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.javarebel.LicensingLogger;
import org.zeroturnaround.javarebel.LicensingLoggerFactory;

/**
 * License source backed by MyJRebel.
 */
public final class MyJRebelSource implements LicenseSource {

    private static final LicensingLogger LOG = LicensingLoggerFactory.getInstance("Licensing");

    private final SubscriptionTokenProvider client;

    public MyJRebelSource() {
        this(new SubscriptionTokenProvider());
    }

    private MyJRebelSource(SubscriptionTokenProvider client) {
        this.client = client;
    }

    @Override
    public final License acquireLicense() throws LicenseException {
        LOG.info("Trying myJRebel licensing ..");
        try {
            if (isAvailable()) {
                return fetchSubscriptionLicense();
            }
        } catch (LicenseException e) {
            throw e;
        } catch (Exception e) {
            // Any other error is logged and replaced by one generic LicenseException without the
            // original cause.
            LOG.error(e);
            throw new LicenseException("UNEXPECTED ERROR INITIALIZING MYJREBEL LICENSING!");
        }
        return null;
    }

    /**
     * True when the provider reports a stored token, before any validity check.
     */
    public final boolean isAvailable() {
        return client.hasSubscriptionToken();
    }

    private License fetchSubscriptionLicense() throws LicenseException {
        SubscriptionToken token = client.getToken();
        // A null token and an invalid or expired one are told apart only by the exception message.
        if (token == null || !token.isValidAndNotExpired()) {
            if (token == null) {
                throw new LicenseException("FAILED TO GET INFO ABOUT YOUR MYJREBEL SUBSCRIPTIONS FROM subscriptions.example!");
            } else {
                throw new LicenseException("FAILED TO INITIALIZE MYJREBEL LICENSING!");
            }
        }
        return MyJRebelSource.toLicense(token);
    }

    private static License toLicense(SubscriptionToken token) {
        return LicenseFactory.fromSubscription(token);
    }
}
