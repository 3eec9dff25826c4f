/*
 * Finds the classes an endpoint class depends on and returns the URLs of their class files within
 * a given classpath string. findComponents builds a class pool from the path-separated entries
 * plus the system path. scan then collects the endpoint, its superclasses below Object, and the
 * return, parameter and exception types of its non-static methods. removeBuiltIns drops platform
 * and XML API names, and each remaining name is resolved to a URL through the same pool. Names the
 * pool cannot locate are logged and left out of the result.
 */
package org.zeroturnaround.jrebel.integration.axis2.was;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.Modifier;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;

public class EndpointComponentScanner {
    private static final Logger log = LoggerFactory.getLogger("WebSphere-Axis2");

    /**
     * Throws if endpointClass itself cannot be found in the pool.
     */
    public Set<URL> findComponents(String endpointClass, String classpath) throws Exception {
        ClassPool cp = buildClassPool(classpath);
        Set<String> components = scan(cp, endpointClass);
        removeBuiltIns(components);
        Set<URL> result = new HashSet<URL>();
        for (String component : components) {
            // Locates the class file's URL without loading the class.
            URL url = cp.find(component);
            if (url == null) {
                log.warn("Cannot find component '{}' in classpath '{}'", component, classpath);
            } else {
                result.add(url);
            }
        }
        return result;
    }
    
    /**
     * Only superclass names are added; their method signatures are not scanned.
     */
    private static Set<String> scan(ClassPool cp, String endpointClass) throws IOException, NotFoundException {
        CtClass ctClass = cp.get(endpointClass);
        Set<String> components = new HashSet<String>();
        components.add(ctClass.getName());
        components.addAll(collectComponents(ctClass));
        for (CtClass c = ctClass.getSuperclass(); c != null && !"java.lang.Object".equals(c.getName()); c = c.getSuperclass()) {
            components.add(c.getName());
        }
        return components;
    }

    /**
     * Static methods are skipped, so only types in instance method signatures count.
     */
    private static Set<String> collectComponents(CtClass ctClass) throws NotFoundException {
        Set<String> components = new HashSet<String>();
        for (CtMethod ctMethod : ctClass.getMethods()) {
            if (Modifier.isStatic(ctMethod.getModifiers())) {
                continue;
            }
            components.add(ctMethod.getReturnType().getName());
            for (CtClass paramType : ctMethod.getParameterTypes()) {
                components.add(paramType.getName());
            }
            for (CtClass exceptionType : ctMethod.getExceptionTypes()) {
                components.add(exceptionType.getName());
            }
        }
        return components;
    }

    /**
     * Removes through the iterator so the set can be changed while walking it. The no-dot rule
     * drops primitive and default-package names such as "int" or "void" that come from method
     * signatures.
     */
    private static void removeBuiltIns(Set<String> set) {
        for (Iterator<String> it = set.iterator(); it.hasNext();) {
            String elem = it.next();
            if (elem.startsWith("java.") ||
                    elem.startsWith("javax.") ||
                    elem.startsWith("sun") ||
                    elem.startsWith("com.sun") ||
                    elem.startsWith("org.w3c.") ||
                    elem.startsWith("org.xml.") ||
                    elem.indexOf('.') == -1) {
                it.remove();
            }
        }
    }

    /**
     * Entries that cannot be added are skipped silently, and the system path is appended last,
     * after the given entries.
     */
    private ClassPool buildClassPool(String classpath) {
        ClassPool cp = new ClassPool();
        for (String element : classpath.split(File.pathSeparator)) {
            try {
                cp.appendPathList(element);
            } catch (NotFoundException e) {
                // ignore
            }
        }
        cp.appendSystemPath();
        return cp;
    }
}
