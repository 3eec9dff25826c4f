package org.zeroturnaround.jrebel.stats.id.container;

/**
 * A rule's finding that the layout it looks at is not its server (a file or property missing).
 */
public class InvestigatorException extends RuntimeException {

  public InvestigatorException() {
  }

  public InvestigatorException(String message) {
    super(message);
  }

  public InvestigatorException(String message, Throwable cause) {
    super(message, cause);
  }

  public InvestigatorException(Throwable cause) {
    super(cause);
  }
}
