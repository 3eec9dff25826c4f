/*
 * Holds one row of a browsing tree-table. Browsing code fills the package-private fields directly,
 * and toDiagnosticsInfo serializes them into a "field" DiagnosticsInfo with child entries.
 * Optional entries are written only when set, and the type code and element type are mapped to
 * labels and icons.
 */
package org.zeroturnaround.jrebel.toolbar.providers.session.browsing;

import java.util.List;

import org.zeroturnaround.javarebel.DiagnosticsInfo;
import org.zeroturnaround.jrebel.toolbar.providers.session.snapshot.DataNode;

public class TreeElement {

  // ---------------------------
  // These fields fill in DiagnosticsInfo
  public String id;
  public String parentId;

  String name;
  String value;
  String tooltip;

  long size = 0;
  long diff = 0;

  String visibility = "varname";
  boolean isHide = false;
  boolean isStatic = false;
  boolean isFinal = false;
  boolean isDirect = true;

  boolean onMainPath = true;
  boolean outOfBounds = false;
  String mainPath;
  /**
   * Stays -1 until the builder sets a position.
   */
  int order = -1;

  String elementType;

  String sizeTooltip;
  String diffTooltip;

  // ---------------------------
  public int depth = 0;

  public boolean highlight = false;

  /**
   * 1, 2 and 3 map to new, removed and changed; any other value writes no type entry.
   */
  public byte type;

  public String getName() {
    return name;
  }

  public String getValue() {
    return value;
  }

  public boolean isDirect() {
    return isDirect;
  }

  /**
   * The sentinels Long.MAX_VALUE for size and Long.MAX_VALUE-1 for diff are stored as 0.
   */
  public void setSizeAndDiff(long size, long diff) {
    this.size = (size != Long.MAX_VALUE) ? size : 0;
    this.diff = (diff != Long.MAX_VALUE-1) ? diff : 0;
  }

  public void setSizeAndDiff(DataNode dataNode) {
    if (dataNode != null) {
      setSizeAndDiff(dataNode.size, dataNode.diff);
    } else {
      setSizeAndDiff(0, 0);
    }
  }

  public DiagnosticsInfo toDiagnosticsInfo() {
    DiagnosticsInfo pd = new DiagnosticsInfo("field");
    pd.addChild(new DiagnosticsInfo("id", id));
    // A parentId of "0" is sent as null.
    pd.addChild(new DiagnosticsInfo("parentId", "0".equals(parentId) ? null : parentId));
    pd.addChild(new DiagnosticsInfo("name", name));
    pd.addChild(new DiagnosticsInfo("level", Integer.toString(depth)));
    pd.addChild(new DiagnosticsInfo("order", Integer.toString(order)));
    pd.addChild(new DiagnosticsInfo("value", value));
    pd.addChild(new DiagnosticsInfo("visibility", visibility));
    // Static fields are reported as hidden as well.
    pd.addChild(new DiagnosticsInfo("hide", Boolean.toString(isStatic || isHide)));
    pd.addChild(new DiagnosticsInfo("isFinal", Boolean.toString(isFinal)));
    pd.addChild(new DiagnosticsInfo("size", size));
    pd.addChild(new DiagnosticsInfo("diff", diff));
    pd.addChild(new DiagnosticsInfo("mainPath", String.valueOf(onMainPath)));
    if (sizeTooltip != null) {
      pd.addChild(new DiagnosticsInfo("sizeTooltip", String.valueOf(sizeTooltip)));
    }
    if (diffTooltip != null) {
      pd.addChild(new DiagnosticsInfo("diffTooltip", String.valueOf(diffTooltip)));
    }
    if (outOfBounds) {
      pd.addChild(new DiagnosticsInfo("outOfBounds", String.valueOf(outOfBounds)));
    }
    if (isDirect) {
      pd.addChild(new DiagnosticsInfo("direct", "true"));
    }
    if (highlight) {
      pd.addChild(new DiagnosticsInfo("highlight", "true"));
    }
    if (tooltip != null) {
      pd.addChild(new DiagnosticsInfo("tooltip", tooltip));
    }
    if (type == 1) {
      pd.addChild(new DiagnosticsInfo("type", "new"));
    } else if (type == 2) {
      pd.addChild(new DiagnosticsInfo("type", "removed"));
    } else if (type == 3) {
      pd.addChild(new DiagnosticsInfo("type", "changed"));
    }
    if (mainPath != null) {
      pd.addChild(new DiagnosticsInfo("linkTo", mainPath));
    }
    // branch, list and string map to their icons and any other type to "hash". With no
    // elementType, no icon entry is written.
    if (elementType != null) {
      String icon = "hash";
      if ("branch".equals(elementType)) {
        icon =  "branch";
      }
      if ("list".equals(elementType)) {
        icon =  "list";
      }
      if ("string".equals(elementType)) {
        icon =  "quote";
      }
      pd.addChild(new DiagnosticsInfo("icon", icon));
    }
    return pd;
  }



  public static void addListOfToDiagnosticsInfo(DiagnosticsInfo data,
      List<TreeElement> elements) {
    for (TreeElement e : elements) {
      data.addChild(e.toDiagnosticsInfo());
    }
  }

  @Override
  public String toString() {
    return "TreeElement [id=" + id + ", name=" + name
        + ", value=" + value + "]";
  }

}
