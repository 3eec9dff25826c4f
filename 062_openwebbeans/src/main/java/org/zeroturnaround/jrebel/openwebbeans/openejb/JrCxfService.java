package org.zeroturnaround.jrebel.openwebbeans.openejb;

/**
 * Marks a CxfService patched by CxfServiceCBP, under which OpenEjbReloader collects the injection
 * processors of its POJO endpoints.
 */
public interface JrCxfService {
}
