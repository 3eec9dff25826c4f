package org.zeroturnaround.jrebel.openwebbeans.cbp;

/**
 * Implemented by instrumented beans that keep track of dependent objects,
 * so those can be reset and the bean instances re-injected after a class reload.
 */
public interface JrManageDependencies {

	public void addDependency(Object r);

	/**
	 * Calls reset() on each dependency added through addDependency.
	 */
	public void resetDependencies();

	public void reinjectInjectionPoints();

}
