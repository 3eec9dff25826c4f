package org.zeroturnaround.jrebel.integration.axis2.was.contracts;

/**
 * A patched server object (web app, servlet config, Axis2 servlet or extension processor) that
 * can redo its web service setup when the reloader asks.
 */
public interface Axis2Reloadable {

    void jrReInit();

}
