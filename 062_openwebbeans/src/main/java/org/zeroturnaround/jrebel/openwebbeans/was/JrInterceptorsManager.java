/*
 * Matches the empty method AbstractLifeCycleCBP adds to InterceptorsManager.
 */
package org.zeroturnaround.jrebel.openwebbeans.was;

import org.zeroturnaround.jrebel.openwebbeans.cbp.JrAbstractOwbBean;

public interface JrInterceptorsManager {
  void jrClearInterceptorsFor(JrAbstractOwbBean changedBean);
}
