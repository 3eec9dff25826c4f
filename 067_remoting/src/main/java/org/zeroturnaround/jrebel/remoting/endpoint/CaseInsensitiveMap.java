/*
 * Copies request headers, or an existing map, into a new map whose keys are lowercased, and
 * lowercases each lookup key as well, so header names match whatever their case. When two names
 * differ only in case, the one copied last overwrites the other. A null key is stored as null and
 * looked up as null.
 */
package org.zeroturnaround.jrebel.remoting.endpoint;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.zeroturnaround.javarebel.remoting.RemotingRequestFacade;

public class CaseInsensitiveMap {

  private final Map headers;

  public CaseInsensitiveMap(RemotingRequestFacade req) {
    Map answer = new HashMap();

    for (Enumeration names = req.getHeaderNames(); names.hasMoreElements();) {
      String headerName = (String) names.nextElement();
      addEntry(answer, headerName, req.getHeader(headerName));
    }

    this.headers = answer;
  }

  public CaseInsensitiveMap(Map headers) {
    Map answer = new HashMap();

    for (Iterator it = headers.entrySet().iterator(); it.hasNext();) {
      Map.Entry entry = (Map.Entry) it.next();
      addEntry(answer, entry.getKey(), entry.getValue());
    }

    this.headers = answer;
  }

  /**
   * Names must be Strings, or the cast throws ClassCastException.
   */
  private void addEntry(Map map, Object name, Object value) {
    if (name != null) {
      name = ((String) name).toLowerCase();
    }
    map.put(name, value);
  }

  public String get(String key) {
    if (key != null) {
      key = key.toLowerCase();
    }
    // Values are cast when read, so a non-String value passed in through the Map constructor fails
    // here and not at construction.
    return (String) headers.get(key);
  }

  public boolean containsKey(String key) {
    if (key != null) {
      key = key.toLowerCase();
    }

    return headers.containsKey(key);
  }

  public String toString() {
    return headers.toString();
  }
}
