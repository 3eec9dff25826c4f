/*
 * Gives static access to the adapter: a subclass must assign the protected instance field, and
 * until then getInstance returns null, so calls such as the seat reserver's error logging depend
 * on that assignment.
 */
package org.zeroturnaround.jrebel.client.spi;

import org.zeroturnaround.jrebel.client.config.JRebelConfiguration;

public abstract class JRebelClientAdapter {

    protected static JRebelClientAdapter instance;

    public static JRebelClientAdapter getInstance() {
        return instance;
    }

    public abstract void asyncSaveConfiguration(JRebelConfiguration configuration);

    public abstract void error(Throwable t);

    public abstract void error(String content);

    public abstract void info(String content);

    public abstract void debug(String content);

    public abstract Exception newException(String content);

    public abstract JRebelClientSettings getClientSettings();
}
