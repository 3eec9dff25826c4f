package org.zeroturnaround.javarebel;

/**
 * Gives one kind of {@link DiagnosticsInfo}, found by its id through the
 * {@link DiagnosticsInfoManager}.
 */
public interface DiagnosticsInfoProvider {

  String getId();

  DiagnosticsInfo getDiagnosticsInfo(String[] params);
}
