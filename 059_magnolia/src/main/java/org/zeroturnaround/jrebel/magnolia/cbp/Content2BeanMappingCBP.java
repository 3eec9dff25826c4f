package org.zeroturnaround.jrebel.magnolia.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;

/**
 * Drops the cached descriptors of info.magnolia.content2bean.impl.TypeMappingImpl on reload.
 */
public class Content2BeanMappingCBP extends AbstractBeanMappingCBP {

    @Override
    protected void importMagnoliaPackages(ClassPool cp) {
        cp.importPackage("info.magnolia.content2bean");
        cp.importPackage("info.magnolia.content2bean.impl");
    }
}
