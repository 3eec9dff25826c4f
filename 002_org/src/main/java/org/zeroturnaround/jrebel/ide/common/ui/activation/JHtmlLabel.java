package org.zeroturnaround.jrebel.ide.common.ui.activation;

/**
 * The activation panels' name for {@link org.zeroturnaround.jrebel.ide.common.utils.JHtmlLabel}.
 */
public class JHtmlLabel extends org.zeroturnaround.jrebel.ide.common.utils.JHtmlLabel {
  private static final long serialVersionUID = 1L;
}
