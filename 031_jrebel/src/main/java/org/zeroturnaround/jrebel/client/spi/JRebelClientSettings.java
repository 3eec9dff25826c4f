/*
 * Client settings whose default always reports using the network proxy for licensing.
 */
package org.zeroturnaround.jrebel.client.spi;

public class JRebelClientSettings {

    public boolean isUsingNetworkProxyForLicensing() {
        return true;
    }
}
