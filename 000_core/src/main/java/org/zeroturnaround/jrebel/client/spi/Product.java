package org.zeroturnaround.jrebel.client.spi;

/**
 * The product the client library runs in: an IDE plug-in, or the standalone configuration tool.
 */
public enum Product {
  ECLIPSE,
  INTELLIJ,
  NETBEANS,
  JDEVELOPER,
  VSCODE,
  STANDALONE
}
