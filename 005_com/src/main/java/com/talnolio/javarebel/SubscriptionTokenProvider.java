/*
 * Fetches a fresh subscription token from the myJRebel server using a stored authentication token
 * and decides whether the caller gets that response or the copy in local preferences. fetchToken
 * saves a success token whose signature verifies and clears storage for three rejection statuses.
 * getToken reads storage only after the fetch, so the cached copy reflects what was just saved or
 * cleared.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.javarebel.LicensingLogger;
import org.zeroturnaround.javarebel.LicensingLoggerFactory;

public final class SubscriptionTokenProvider {

	private static final LicensingLogger logger = LicensingLoggerFactory.getInstance("Licensing-myJRebel");

	/**
	 * True exactly when an authentication token is stored; no subscription token is checked.
	 */
	public boolean hasSubscriptionToken() {
		final byte[] authToken = LicensePreferences.loadAuthToken();
		if (authToken != null) {
			return true;
		} else {
			return false;
		}
	}


	public SubscriptionToken getToken() {
		final SubscriptionToken freshToken = fetchToken();
		// Loaded after the fetch so that a newly saved token is what comes back.
		final SubscriptionToken cachedToken = SubscriptionToken.loadFromStorage();
		if (freshToken == null) {
			// there was some error
			logger.infoEcho("Failed to download subscription token from myJRebel server. Trying to use a locally stored token ..");
			return cachedToken;
		} else if (freshToken.isInvalidAuthenticationToken() ||  freshToken.hasNoActiveProduct() ) {
			// These two statuses go back as they are so callers can report them; storage was just
			// cleared for both.
			return freshToken;
		}
		// Every other outcome, including a success token whose signature failed and was not saved,
		// falls back to the stored token, which may be null.
		return cachedToken;
	}

	/**
	 * Requests a subscription token from the server.
	 * Returns null if no response could be obtained.
	 */
	private static SubscriptionToken fetchToken() {
		// Gives null when no authentication token is stored, when no response arrives, or when
		// anything throws.
		try {
			final byte[] authToken = LicensePreferences.loadAuthToken();
			if (authToken != null) {
				final SubscriptionToken token = SubscriptionResponseParser.requestToken(authToken);
				if (token != null) {
					if (token.isSuccess()) {
						final boolean signatureOk = token.verifySignature();
						if (!signatureOk) {
							logger.warn("Subscription token received; SERVER SIGNATURE VERIFICATION NOT PASSED!");
							return token;
						} else {
							LicensePreferences.saveSubscription(token);
							logger.info("Valid subscription token received: "+token);
							return token;
						}
					} else {
						if (token.isInvalidAuthenticationToken()) {
							logger.warnEcho("myJRebel server responded, but it seems that your authentication token is not valid! Please try re-activating JRebel!");
							LicensePreferences.clearSubscription();
							return token;
						} else if (token.hasNoActiveProduct()) {
							logger.warnEcho("myJRebel server responded, but it seems that you don't have an active product subscription!");
							LicensePreferences.clearSubscription();
							return token;
						} else if ("responseStatusInstallationSignatureVerificationError".equals(token.status)) {
							logger.warnEcho("myJRebel server responded, but your installation information didn't pass signature verification!");
							LicensePreferences.clearSubscription();
							return token;
						} else {
							logger.warnEcho("myJRebel server didn't respond or something else went very wrong!");
							return token;
						}
					}
				} else {
					logger.info("Acquiring a response from myJRebel server failed!");
				}
			} else {
				logger.warnEcho("Cannot retrieve subscription token - you have not set your authentication token! Are you a myJRebel user and have you activated your JRebel?");
			}
			return null;
		} catch (Exception e) {
			return null;
		}
	}

}
