package org.zeroturnaround.jrebel.toolbar;

import com.talnolio.javarebel.conf.RebelProperties;

public interface ToolbarProperties extends RebelProperties {

  /**
   * Path to XRebel resources.
   */
  String XREBEL_RESOURCEPATH        = "rebel.toolbar.resource_path";

  /**
   * Disables usage analytics.
   */
  String XREBEL_DISABLE_ANALYTICS   = "rebel.toolbar.disable_analytics";

  /**
   * Whether to ignore transient fields in sessions.
   */
  String XREBEL_SESSION_IGNORE_TRANSIENTS = "rebel.toolbar.ignore_transient_fields";

  /**
   * Whether to use JavaScript-based scrolling.
   */
  String XREBEL_JS_SCROLLING = "rebel.toolbar.js_scrolling";

  /**
   * Testing mode
   */
  String XREBEL_TEST = "rebel.toolbar.test";

  /**
   * Use the old session implementation.
   */
  String XREBEL_SESSION_OLDIMPL = "xrebel.session.old_impl";
}
