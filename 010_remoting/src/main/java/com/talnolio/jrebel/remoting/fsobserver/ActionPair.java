package com.talnolio.jrebel.remoting.fsobserver;

import com.talnolio.jrebel.remoting.configuration.Dir;
import com.talnolio.jrebel.remoting.net.OpType;

import java.io.File;

/**
 * A change to a file of one of the project's rebel.xml directories: the directory, the file and
 * what happened to it.
 */
public class ActionPair {

  private final Dir src;
  private final File file;
  private final OpType opType;

  public ActionPair(Dir src, File file, OpType opType) {
    this.src = src;
    this.file = file;
    this.opType = opType;
  }

  public Dir getSrc() {
    return src;
  }

  public File getFile() {
    return file;
  }

  public OpType getOpType() {
    return opType;
  }

  @Override
  public String toString() {
    return opType + " " + file + " in " + src;
  }
}
