package org.zeroturnaround.jrebel.openwebbeans.cbp;

import java.util.Map;
import java.util.Set;

/**
 * Added to SpecializationUtil by SpecializationUtilCBP: tells which bean classes the current
 * alternatives and specializations disable.
 */
public interface JrSpecializationUtil {

  Set<?> jrGetDisabled(Map<?, ?> beanAttributesPerBda);
}
