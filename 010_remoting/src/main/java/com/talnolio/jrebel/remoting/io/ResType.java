package com.talnolio.jrebel.remoting.io;

/**
 * Where a file goes on the server: the class path or the web root. The name is the
 * x-rebel-restype that the server reads.
 */
public enum ResType {
  classpath,
  web
}
