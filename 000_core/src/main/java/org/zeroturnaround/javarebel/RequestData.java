package org.zeroturnaround.javarebel;

/**
 * One HTTP request as the {@link RequestInfoManager} saw it.
 */
public class RequestData {

  private final String id;
  private final String method;
  private final String url;
  private final String contextPath;
  private final long start;
  private volatile long end;

  public RequestData(String id, String method, String url, String contextPath, long start) {
    this.id = id;
    this.method = method;
    this.url = url;
    this.contextPath = contextPath;
    this.start = start;
  }

  public String getId() {
    return id;
  }

  public String getMethod() {
    return method;
  }

  public String getUrl() {
    return url;
  }

  public String getContextPath() {
    return contextPath;
  }

  /** @return when the request started, in milliseconds */
  public long getStart() {
    return start;
  }

  /** @return when the request ended, in milliseconds, or 0 while it runs */
  public long getEnd() {
    return end;
  }

  public void setEnd(long end) {
    this.end = end;
  }

  public String toString() {
    return "RequestData#" + id + " " + method + " " + url;
  }
}
