package org.zeroturnaround.jrebel.websphere.ejb;

/**
 * Added by InjectionTargetFieldCBP to field injection targets.
 */
public interface JrInjectionTargetField extends JrInjectionTarget {
}
