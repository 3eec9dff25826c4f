package org.zeroturnaround.jrebel.integration.axis2.was.contracts;

public interface JrWebApp {

    void jrReScanAnnotations();

}
