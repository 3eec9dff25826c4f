package org.zeroturnaround.jrebel.grails4.cbp;

/**
 * The same patch as for Grails 3: reports the Grails version and blocks reloading while
 * addArtefact publishes its events (Grails4Plugin's keys equal Grails3Plugin's).
 */
public class DefaultGrailsApplicationCBP extends org.zeroturnaround.jrebel.grails3.cbp.DefaultGrailsApplicationCBP {
}
