package org.zeroturnaround.javarebel;

/**
 * Rewrites the bytecode of a class as it loads.
 */
public interface ClassBytecodeProcessor {

  byte[] process(ClassLoader cl, String classname, byte[] bytecode);
}
