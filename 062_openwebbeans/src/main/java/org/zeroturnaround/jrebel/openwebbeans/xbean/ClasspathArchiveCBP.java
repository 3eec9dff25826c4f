/*
 * Patches xbean's ClasspathArchive.archive method with Javassist so that directories backed by
 * rebel.xml class path sources, or plain file archives, are served by a JRebelArchive that watches
 * its files.
 */
package org.zeroturnaround.jrebel.openwebbeans.xbean;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class ClasspathArchiveCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("java.net");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");
    cp.importPackage("org.apache.xbean.finder.archive");
    // If rebel.xml sources exist for the file made from the second argument, the result is
    // combined with a JRebelArchive over those sources using the first argument as loader.
    // Otherwise a FileArchive is replaced by a JRebelArchive over the same directory. If either
    // constructor throws, the error is logged and the original archive is returned.
    ctClass
        .getDeclaredMethod("archive")
        .insertAfter(
            new StringBuilder()
                .append("java.io.File f = org.zeroturnaround.javarebel.support.ResourceUtils.getFile($2);")
                .append("RebelSource[] sources = RebelXmlIntegrationFactory.getInstance().getRebelClassPathSources(f);")
                .append("if (sources != null) {")
                .append("  LoggerFactory.getInstance().productPrefix(\"OpenWebBeans\").")
                .append("debug(\"Found archive from '{}' with rebel.xml paths\", $2);")
                .append("  try {")
                .append("    $_ = new ").append(JRebelCompositeArchive.class.getName()).append("(new ").append(
                    JRebelArchive.class.getName()).append("($1, sources), $_);")
                .append("  } catch (Exception e) {")
                .append("    LoggerFactory.getInstance().productPrefix(").append("\"OpenWebBeans").append("\").error(\"Creating rebel archive failed\", e);")
                .append("  }")
                .append("} else if ($_ instanceof org.apache.xbean.finder.archive.FileArchive) {")
                .append("  FileArchive fileArchive = (org.apache.xbean.finder.archive.FileArchive) $_;")
                .append("  try {")
                .append("    $_ = new ").append(JRebelArchive.class.getName()).append("($1, fileArchive.getDir());")
                .append("  } catch (Exception e) {")
                .append("    LoggerFactory.getInstance().productPrefix(").append("\"").append("OpenWebBeans").append("\").error(\"Creating rebel archive failed\", e);")
                .append("  }")
                .append("}").toString()
        );
  }
}
