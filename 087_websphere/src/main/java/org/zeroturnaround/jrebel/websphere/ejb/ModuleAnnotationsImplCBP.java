package org.zeroturnaround.jrebel.websphere.ejb;

import org.zeroturnaround.jrebel.websphere.servlet.wlp.WebAnnotationsImplCBP;

/**
 * The same rescan of dirty annotation targets as in the web module adapter, for the adapter that
 * EJB modules use.
 */
public class ModuleAnnotationsImplCBP extends WebAnnotationsImplCBP {
}
