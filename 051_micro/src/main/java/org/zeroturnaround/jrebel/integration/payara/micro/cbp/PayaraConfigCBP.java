/*
 * Caps how long a class's cache keeps entries by rewriting the end of its constructors. process
 * looks for the three known duration fields in a fixed order and caps only the first one found; a
 * class with none of them is only logged. The cap is 10000 ms, or 1000 ms when the test-hacks
 * setting is on.
 */
package org.zeroturnaround.jrebel.integration.payara.micro.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.javarebel.ConfigurationFactory;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;

public class PayaraConfigCBP extends CacheAwareJavassistClassBytecodeProcessor {

    private static final Logger log = LoggerFactory.getLogger("Payara-Micro");

    /**
     * Read once when this class loads, so changing the setting later has no effect on the limit.
     */
    public static final boolean TEST_HACKS_ENABLED = ConfigurationFactory.getInstance().getBoolean("rebel.enable_test_hacks");

    private static final long MAX_MILLIS = TEST_HACKS_ENABLED ? 1000 : 10000;

    @Override
    public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
        if (JavassistUtil.hasDeclaredField(ctClass, "ttl")) {
            shortenTimeToLiveOfCache(ctClass, "ttl", MAX_MILLIS);
        } else if (JavassistUtil.hasDeclaredField(ctClass, "defaultCacheDurationSeconds")) {
            // This field holds seconds, so the cap becomes 10000 / 1000 = 10, or 1 under test
            // hacks.
            shortenTimeToLiveOfCache(ctClass, "defaultCacheDurationSeconds", MAX_MILLIS / 1000);
        } else if (JavassistUtil.hasDeclaredField(ctClass, "defaultCacheDurationMilliSeconds")) {

            shortenTimeToLiveOfCache(ctClass, "defaultCacheDurationMilliSeconds", MAX_MILLIS);

            // Recompute the cache expiry from the shortened duration in every constructor that calls super().
            for (CtConstructor constructor : ctClass.getConstructors()) {
                if (constructor.callsSuper()) {
                    // Both insertAfter calls append code, so this expiry runs after the cap and
                    // uses the already shortened duration.
                    constructor.insertAfter("this.configuredCacheDurationMilliSecondsExpires = System.currentTimeMillis() + this.defaultCacheDurationMilliSeconds;");
                }
            }
        } else {
            log.info("No known cache-duration field on " + ctClass.getName());
        }
    }

    private void shortenTimeToLiveOfCache(CtClass ctClass, String field, long maximum) throws CannotCompileException {
        log.info("Shortening cache field '" + field + "' to max " + maximum + " on " + ctClass.getName());
        // The final modifier is dropped first so the assignment inserted below can write the
        // field.
        JavassistUtil.removeFinalModifer(ctClass, field);
        // Cap the field's value at the given maximum in every constructor that calls super().
        for (CtConstructor constructor : ctClass.getConstructors()) {
            if (constructor.callsSuper()) {
                // The cap runs after the constructor body, so it sees the value that body set:
                // 60000 becomes 10000, while 500 stays 500.
                constructor.insertAfter("this." + field + " = Math.min(this." + field + ", (long) " + maximum + ");");
            }
        }

    }

    /**
     * The inserted limit depends on the test-hacks flag, so the cache is keyed on it.
     */
    @Override
    protected CachingPolicy getCachingPolicy(ClassPool cp, ClassLoader cl) {
        return CachingPolicy.keyOnFlags(TEST_HACKS_ENABLED);
    }
}
