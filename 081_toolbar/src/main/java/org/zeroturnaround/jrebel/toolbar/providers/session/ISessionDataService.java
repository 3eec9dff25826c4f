/*
 * Requests a session-data view makes against one HTTP session: capture a snapshot, then expand,
 * navigate to or search its nodes, each answered as DiagnosticsInfo.
 */
package org.zeroturnaround.jrebel.toolbar.providers.session;

import javax.servlet.http.HttpSession;

import org.zeroturnaround.javarebel.DiagnosticsInfo;

public interface ISessionDataService {

	public DiagnosticsInfo takeSnapshot(HttpSession session);

	public DiagnosticsInfo expandNode(HttpSession session, String id);

	public DiagnosticsInfo navigateToNode(HttpSession session, String Ref);

	public DiagnosticsInfo search(HttpSession session, String filter);

}
