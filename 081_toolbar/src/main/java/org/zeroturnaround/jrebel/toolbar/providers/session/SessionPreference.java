/*
 * Holds one session's browser view state and updates it from each request's parameters.
 * SessionDataProvider keeps one instance per session and reads command, filter and expand after
 * process, while addConfiguration writes filter, showHidden and the sort settings into a reply.
 */
package org.zeroturnaround.jrebel.toolbar.providers.session;

import javax.servlet.http.HttpServletRequest;

import org.zeroturnaround.javarebel.DiagnosticsInfo;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;

public class SessionPreference {
  protected static final Logger logger = LoggerFactory.getLogger("XRebel");

  String command = null;
  private String expand = null;
  private String filter = "";
  boolean showHidden = false;
  String sortCol = "name";
  String sortOrder = "asc";

  public void process(HttpServletRequest req) {
    // command is replaced on every request, even by null, while the other fields change only for
    // their own command and otherwise keep earlier values.
    command = req.getParameter("command");
    String expand = req.getParameter("expand");
    String filter = req.getParameter("filter");
    String showHidden = req.getParameter("showHidden");
    String sortCol = req.getParameter("sortCol");
    String sortOrder = req.getParameter("sortOrder");
    String target = req.getParameter("target");
    String action = req.getParameter("action");
    logger.info("GetDiagnosticsInfo: " + "command=" + command + " expand=" + expand 
      + " filter="+ filter + " showHidden=" + showHidden + " sortCol=" + sortCol 
      + " sortOrder=" + sortOrder + " target=" + target + " action=" + action
    );

    if ("hide".equals(command)) {
      this.showHidden = "true".equals(showHidden);
    } else if ("sort".equals(command)) {
      // Empty or missing sort values keep the previous column and order, which start as name and
      // asc.
      if (sortCol != null && sortCol.length() > 0) {
        this.sortCol = sortCol;
      }
      if (sortOrder != null && sortOrder.length() > 0) {
        this.sortOrder = sortOrder;
      }
    } else if ("filter".equals(command)) {
      if (filter != null) { // empty is ok
        this.filter = filter;
      }
    } else if ("expand".equals(command) || "navigate".equals(command)) {
      // expand is taken even when null, so an expand or navigate command without that parameter
      // clears it.
      this.expand = expand;
    }
  }

  public void addConfiguration(DiagnosticsInfo root) {
    root.addChild(new DiagnosticsInfo("filter", getFilter()));
    root.addChild(new DiagnosticsInfo("showHidden", Boolean.toString(showHidden)));
    root.addChild(new DiagnosticsInfo("sortCol", sortCol));
    root.addChild(new DiagnosticsInfo("sortOrder", sortOrder));
  }

  public String getSortCol() {
    return sortCol;
  }

  public String getSortOrder() {
    return sortOrder;
  }

  public String getFilter() {
    return filter;
  }

  public String getExpand() {
    return expand;
  }
}
