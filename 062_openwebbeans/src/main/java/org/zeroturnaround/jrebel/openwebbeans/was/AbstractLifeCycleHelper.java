/*
 * Rebuilds a running OpenWebBeans container's bean state in place after classes or beans.xml
 * change. restartApplication collects changed class names from the scanner and the lifecycle
 * helper. When beans.xml changed, it also diffs the alternatives, decorators and interceptors
 * managers around a redeploy of the XML. It then resets bean dependencies, purges beans,
 * decorators and interceptors tied to those classes, redeploys, revalidates and resets injection
 * points. Last, it flushes every registered EL resolver cache cleaner, held in a static set shared
 * by all instances.
 */
package org.zeroturnaround.jrebel.openwebbeans.was;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import javax.enterprise.inject.spi.Bean;

import org.zeroturnaround.javarebel.CacheCleaner;
import org.zeroturnaround.javarebel.integration.util.WeakUtil;
import org.zeroturnaround.jrebel.openwebbeans.OpenWebBeansReloaderUtil;
import org.zeroturnaround.jrebel.openwebbeans.cbp.JrAbstractOwbBean;
import org.zeroturnaround.jrebel.openwebbeans.cbp.JrBeanManagerImpl;
import org.zeroturnaround.jrebel.openwebbeans.cbp.JrInjectionResolver;
import org.zeroturnaround.jrebel.openwebbeans.openejb.JrBeansDeployer;

public class AbstractLifeCycleHelper {

	// use weak set
	private static final Set<CacheCleaner> elResolverCacheCleaners = 
			Collections.synchronizedSet(WeakUtil.<CacheCleaner>createWeakHashSet());
	private final JrAbstractLifeCycleHelper jrAbstractLifeCycleHelper;

	/**
	 * Adding the same cleaner twice keeps one entry; the set is synchronized, so registration can
	 * happen while another thread flushes.
	 */
	public static void registerElResolverCacheCleaner(CacheCleaner cacheCleaner) {
		elResolverCacheCleaners.add(cacheCleaner);
	}

	/**
	 * Stays null until setJrStartupObject is called, and is handed to the scanner on each restart.
	 */
	private Object jrStartupObject = null;


	public AbstractLifeCycleHelper(JrAbstractLifeCycleHelper jrAbstractLifeCycleHelper) {

		this.jrAbstractLifeCycleHelper = jrAbstractLifeCycleHelper;
	}

	public void restartApplication() {
		Set<String> changedClasses = new HashSet<>();
		Set<String> removedClasses = new HashSet<>();
		Set<String> addedClasses = new HashSet<>();
		jrAbstractLifeCycleHelper.getLifecycleHelper().resetFactory(jrAbstractLifeCycleHelper.getAnnotatedElementFactory());
		// The change set is the union of what the scanner detects and what the lifecycle helper
		// reports as reloaded.
		changedClasses.addAll(((JrScannerService) jrAbstractLifeCycleHelper.getScannerService()).scanForChangedClasses(jrStartupObject));

		changedClasses.addAll(jrAbstractLifeCycleHelper.getLifecycleHelper().getReloadedClasses());
		
		boolean beansXmlChanged = ((JrScannerService) jrAbstractLifeCycleHelper.getScannerService()).beansXMLChanged();

		if (beansXmlChanged) {
			JrManager am = jrAbstractLifeCycleHelper.getAlternativesManager();
			JrManager dm = jrAbstractLifeCycleHelper.getDecoratorsManager();
			JrManager im = jrAbstractLifeCycleHelper.getInterceptorsManager();
    		// Marking each manager before redeploying the XML lets jrAdded and jrRemoved report
    		// only the difference. For example, a newly listed alternative class A lands in
    		// addedClasses and changedClasses. The marks are dropped with jrClear once collected.
    		am.jrMark();
    		dm.jrMark();
    		im.jrMark();
    		((JrBeansDeployer) jrAbstractLifeCycleHelper.getDeployer()).__jrDeployXml(jrAbstractLifeCycleHelper.getScannerService()); // deploy Alternatives, decorators etc
    		addedClasses.addAll(am.jrAdded());
    		addedClasses.addAll(dm.jrAdded());
    		addedClasses.addAll(im.jrAdded());
    		removedClasses.addAll(am.jrRemoved());
    		removedClasses.addAll(dm.jrRemoved());
    		removedClasses.addAll(im.jrRemoved());
			changedClasses.addAll(addedClasses);
			changedClasses.addAll(removedClasses);
    		am.jrClear();
    		dm.jrClear();
    		im.jrClear();
		}

		// Nothing is reset or redeployed when no class changed and beans.xml added or removed
		// nothing.
		if (changedClasses.isEmpty()) {
			return;
		}

		for (Object bean : jrAbstractLifeCycleHelper.getBeanManagerImpl().getBeans()) {
			((JrAbstractOwbBean) bean).resetDependencies();
		}

		JrBeanManagerImpl jrBeanManager = (JrBeanManagerImpl) jrAbstractLifeCycleHelper.getBeanManagerImpl();
		((JrInjectionResolver) jrAbstractLifeCycleHelper.getBeanManagerImpl().getInjectionResolver()).cleanResolvedByNameCache();

		Set<JrAbstractOwbBean> beansWithClearedInterceptors = new HashSet<JrAbstractOwbBean>();

		// clean decorators and interceptors in the first place
		final Set<Bean<?>> deployedBeans = new HashSet<Bean<?>>(jrAbstractLifeCycleHelper.getBeanManagerImpl().getBeans());
		// deployedBeans is a copy taken before this loop, so cleanDecorators and cleanInterceptors
		// see the beans as deployed before any cleaning.
		for (String changedClassName : changedClasses) {
			jrBeanManager.jrCleanBeansByBeanClassName(changedClassName);
			jrBeanManager.cleanDecorators(changedClassName, deployedBeans);
			Set clearedBeans = jrBeanManager.cleanInterceptors(changedClassName, deployedBeans);
			if (clearedBeans != null) {
				beansWithClearedInterceptors.addAll(clearedBeans);
			}
		}

		// also clean deleted classes - their instances (if any) have been already cleaned with jrCleanBeansByBeanClassName
		for (String removedBeanName : removedClasses) {
			// A removed class may have no bean, in which case nothing is cleared for it.
			JrAbstractOwbBean removedBean = jrBeanManager.jrGetBeanByBeanClassName(removedBeanName);
			if (removedBean != null) {
				jrAbstractLifeCycleHelper.getBeanManagerImpl().getBeans().remove(removedBean);
				((JrDecoratorsManager) jrAbstractLifeCycleHelper.getDecoratorsManager()).jrClearDecoratorsFor(removedBean);
				((JrInterceptorsManager) jrAbstractLifeCycleHelper.getInterceptorsManager()).jrClearInterceptorsFor(removedBean);
			}
		}
		// All scanned bean classes are passed along with changedClasses as the set to redeploy;
		// the third set is empty.
		jrAbstractLifeCycleHelper.getLifecycleHelper().deploy(
				((JrScannerService) jrAbstractLifeCycleHelper.getScannerService()).jrGetBeanClasses(),
				changedClasses, 
				Collections.<String>emptySet());

		((JrInjectionResolver) jrAbstractLifeCycleHelper.getBeanManagerImpl().getInjectionResolver()).clearCaches();

		// After a beans.xml change everything is validated (null, null). Otherwise only the
		// changed beans and those whose interceptors were cleared are validated.
		if (beansXmlChanged) {
			((JrBeansDeployer) jrAbstractLifeCycleHelper.getDeployer()).__jrValidate(null, null);
		}
		else {
			Set changedBeans = jrBeanManager.getChangedBeans(changedClasses);
			if (changedBeans != null) {
				beansWithClearedInterceptors.addAll(changedBeans);
			}
			((JrBeansDeployer) jrAbstractLifeCycleHelper.getDeployer()).__jrValidate(changedBeans, beansWithClearedInterceptors);
		}
		OpenWebBeansReloaderUtil.resetInjectionPoints(jrAbstractLifeCycleHelper.getBeanManagerImpl(), addedClasses, changedClasses);

		flushWebBeansELResolverCaches();
	}

	private void flushWebBeansELResolverCaches() {
		// Iterating a synchronized set needs its lock held, or a concurrent registration could
		// break the loop.
		synchronized (elResolverCacheCleaners) {
			for (CacheCleaner cacheCleaner : elResolverCacheCleaners) {
				cacheCleaner.jrClearCache();
			}
		}
	}

	/**
	 * @param jrStartupObject The jrStartupObject to set.
	 */
	public void setJrStartupObject(Object jrStartupObject) {
		this.jrStartupObject = jrStartupObject;
	}

}
