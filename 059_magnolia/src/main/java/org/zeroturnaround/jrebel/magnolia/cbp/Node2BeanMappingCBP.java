package org.zeroturnaround.jrebel.magnolia.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;

/**
 * Drops the cached descriptors of info.magnolia.jcr.node2bean.impl.TypeMappingImpl on reload.
 */
public class Node2BeanMappingCBP extends AbstractBeanMappingCBP {

    @Override
    protected void importMagnoliaPackages(ClassPool cp) {
        cp.importPackage("info.magnolia.jcr.node2bean");
        cp.importPackage("info.magnolia.jcr.node2bean.impl");
    }
}
