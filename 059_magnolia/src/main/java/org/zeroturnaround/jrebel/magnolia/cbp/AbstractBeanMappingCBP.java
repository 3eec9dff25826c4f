/*
 * Turns a Magnolia type-mapping class into a reload-aware cache. The class is made a
 * ClassEventListener whose handler evicts cached entries for a reloaded class. Each instance
 * registers itself with the reloader when it is built, and both descriptor lookups first ask the
 * reloader to check their Class argument. Subclasses only supply the extra package imports for
 * their target class.
 */
package org.zeroturnaround.jrebel.magnolia.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.ClassEventListener;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public abstract class AbstractBeanMappingCBP extends CacheAwareJavassistClassBytecodeProcessor {

    @Override
    public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
        // Imports must be set before any source string below is compiled, because the injected
        // code uses unqualified names such as Iterator, ReloaderFactory and WeakUtil.
        cp.importPackage("java.util");
        cp.importPackage("org.zeroturnaround.javarebel");
        cp.importPackage("org.zeroturnaround.javarebel.integration.util");
        importMagnoliaPackages(cp);

        implementClassEventListener(cp, ctClass);
        addReloadHooks(cp, ctClass);
    }

    protected abstract void importMagnoliaPackages(ClassPool cp);

    private void implementClassEventListener(ClassPool cp, CtClass ctClass)

    throws NotFoundException, CannotCompileException {

        ctClass.addInterface(cp.get(ClassEventListener.class.getName()));
        // On EVENT_RELOADED the class is dropped from types, and every propertyTypes key that
        // starts with its name is removed; for example, reloading com.example.Foo removes a key
        // beginning "com.example.Foo". Removal goes through the iterator, so the map is not
        // changed behind an active iteration.
        ctClass.addMethod(CtMethod.make("public void onClassEvent(int eventType, Class klass) {"
            + "  if (eventType == EVENT_RELOADED) {"
            + "    types.remove(klass);"
            + "    Iterator properties = propertyTypes.keySet().iterator();"
                + "    while (properties.hasNext()) {"
                + "      String cacheKey = (String) properties.next();"
                + "      if (cacheKey.startsWith(klass.getName())) {"
                + "        properties.remove();"
            + "      }"
            + "    }"
            + "  }"
            + "}", ctClass));
        ctClass.addMethod(CtMethod.make("public int priority() {"
            + "  return PRIORITY_DEFAULT;"
            + "}", ctClass));
    }

    private void addReloadHooks(ClassPool cp, CtClass ctClass)

    throws CannotCompileException, NotFoundException {

        // after every "super()" call
        for (CtConstructor constructor : ctClass.getDeclaredConstructors()) {
            // Constructors that delegate through this() are skipped, so an instance registers its
            // listener only once, in the constructor that calls super. insertAfter places the call
            // at the end of that constructor's body.
            if (constructor.callsSuper()) {
                constructor
                    .insertAfter("ReloaderFactory.getInstance().addClassReloadListener(WeakUtil.weakCEL(this));");
            }
        }

        // $1 is the Class argument. Checking it for a reload before the lookup lets onClassEvent
        // evict stale entries before the cache is read.
        getPropertyTypeDescriptor(cp, ctClass)
            .insertBefore("ReloaderFactory.getInstance().checkAndReload($1);");

        getTypeDescriptor(cp, ctClass)
            .insertBefore("ReloaderFactory.getInstance().checkAndReload($1);");
    }

    private CtMethod getTypeDescriptor(ClassPool cp, CtClass ctClass)
    throws NotFoundException {
        return ctClass.getDeclaredMethod("getTypeDescriptor", new CtClass[] { cp.get(Class.class.getName())

        });
    }

    private CtMethod getPropertyTypeDescriptor(ClassPool cp, CtClass ctClass)
    throws NotFoundException {
        return ctClass
            .getDeclaredMethod("getPropertyTypeDescriptor", new CtClass[] { cp.get(Class.class.getName()),
                cp.get(String.class.getName())
            });

    }

}
