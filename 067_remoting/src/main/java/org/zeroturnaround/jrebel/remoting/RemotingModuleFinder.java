package org.zeroturnaround.jrebel.remoting;

import org.zeroturnaround.javarebel.ClassBytecodeProcessor;
import org.zeroturnaround.javarebel.Remoting;

/**
 * Runs for every class and changes none: notes each class loader, where the remote modules'
 * rebel-remote.xml are looked up.
 */
public class RemotingModuleFinder implements ClassBytecodeProcessor {

  public byte[] process(ClassLoader cl, String classname, byte[] bytecode) {
    if (cl != null) {
      Remoting.addClassLoader(cl);
    }
    return bytecode;
  }
}
