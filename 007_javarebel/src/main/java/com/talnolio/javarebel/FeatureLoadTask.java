/*
 * Runnable that hands one license server client back to the lease manager so that client's feature
 * set is fetched and recorded.
 */
package com.talnolio.javarebel;

final class FeatureLoadTask implements Runnable {

    private LicenseServerClient client;
    private LeaseManager manager;

    FeatureLoadTask(LeaseManager manager, LicenseServerClient client) {
        this.manager = manager;
        this.client = client;
    }

    @Override
    public void run() {
        manager.recordClientFeatures(client);
    }

}
