package org.zeroturnaround.javarebel.util;

import java.lang.reflect.InvocationHandler;

/**
 * The handler of a proxy that stands for another object and passes calls on to it.
 */
public interface JrDelegatingInvocationHandler extends InvocationHandler {

  Object getDelegate();
}
