package org.zeroturnaround.jrebel.integration.axis2.was.contracts;

public interface JrWASAxis2ComponentImpl {

    /**
     * Replays module metadata creation for the given MetaDataEvent, typed as Object so callers
     * need not see the WebSphere type.
     */
    void jrReInit(Object mdeObj);

}
