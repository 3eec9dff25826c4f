package org.zeroturnaround.jrebel.toolbar;

import javax.servlet.http.HttpServletRequest;

/**
 * A diagnostics provider that needs the toolbar's request to answer: the component hands it over
 * before asking.
 */
public interface RequestNeeded {

  void setCurrentRequest(HttpServletRequest request);
}
