/*
 * Per-module settings kept as strings in an IdeStorage that a subclass provides: cached rebel.xml
 * content with its build tool, the rebel.xml generation mode, a no-autoconvert flag and the time
 * of the last failed external plugin check. The concrete methods only read and write fixed keys
 * through storage(). Subclasses also supply the module name and the JRebel and remote-server
 * flags.
 */
package com.talnolio.jrebel.ide.common;

import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.zeroturnaround.jrebel.client.xmlgen.BuildTool;

public abstract class IdeModule {

  /**
   * These keys name values already saved in storage; renaming one means earlier saved values are
   * no longer found.
   */
  private static final String KEY_CACHED_REBEL_XML = "savedRebelXmlContent";
  private static final String KEY_CACHED_REBEL_XML_BUILD_TOOL = "savedRebelXmlBuildTool";
  private static final String KEY_REBEL_XML_GENERATION_TYPE = "rebelXmlGenerationType";
  private static final String KEY_EXTERNAL_GENERATION_NO_AUTOCONVERT = "rebelXmlExternalGenerationNoAutoconvert";
  private static final String KEY_LAST_EXTERNAL_PLUGIN_CHECK_FAILED_TIME = "lastExternalPluginCheckTime";
  
  public abstract IdeStorage storage();
  public abstract boolean isJRebelEnabled();
  public abstract boolean isRemoteServerSupportEnabled();
  public abstract void disableRemoteServerSupport();
  public abstract String getName();
  
  @Nullable
  public String getSavedRebelXmlContent() {
    return storage().getString(KEY_CACHED_REBEL_XML);
  }

  public void clearSavedRebelXml() {
    storeSavedRebelXml(null, null);
  }
  
  public void setSavedRebelXml(@NotNull String rebelXmlContent, @NotNull BuildTool buildTool) {
    storeSavedRebelXml(rebelXmlContent, buildTool);
  }
  
  /**
   * Content and build tool name are written through one setStrings call so they are saved as a
   * pair; clearing passes null for both keys.
   */
  private void storeSavedRebelXml(@Nullable String rebelXmlContent, @Nullable BuildTool buildTool) {
    Map<String, String> values = new HashMap<String, String>();
    values.put(KEY_CACHED_REBEL_XML, rebelXmlContent);
    values.put(KEY_CACHED_REBEL_XML_BUILD_TOOL, (buildTool == null) ? null : buildTool.getName());
    
    storage().setStrings(values);
  }

  /**
   * Example: an unset value (null) or "ide" gives true; only the exact string "external" gives
   * false.
   */
  public boolean isIdeRebelXmlGenerationType() {
    String generationType = storage().getString(KEY_REBEL_XML_GENERATION_TYPE);
    return !"external".equals(generationType);
  }
  
  public void setRebelXmlGenerationType(boolean ide) {
    storage().setString(KEY_REBEL_XML_GENERATION_TYPE, (ide) ? "ide" : "external");
  }

  public void setExternalGenerationNoAutoconvert(boolean externalGenerationNoAutoconvert) {
    storage().setString(KEY_EXTERNAL_GENERATION_NO_AUTOCONVERT, String.valueOf(externalGenerationNoAutoconvert));
  }

  public boolean isExternalGenerationNoAutoconvert() {
    // An unset key gives Boolean.parseBoolean(null), which is false.
    return Boolean.parseBoolean(storage().getString(KEY_EXTERNAL_GENERATION_NO_AUTOCONVERT));
  }

  public void updateLastExternalCheckFailedTimestamp() {
    storage().setProperty(KEY_LAST_EXTERNAL_PLUGIN_CHECK_FAILED_TIME, System.currentTimeMillis());
  }

  public long getLastExternalCheckFailedTime() {
    // Returns 0 when no failure has been recorded.
    return storage().getProperty(KEY_LAST_EXTERNAL_PLUGIN_CHECK_FAILED_TIME,(long)0);
  }

  @Nullable
  public BuildTool getSavedRebelXmlBuildTool() {
    // Reads the name saved by storeSavedRebelXml, which may be null after clearSavedRebelXml.
    return BuildTool.find(storage().getString(KEY_CACHED_REBEL_XML_BUILD_TOOL));
  }

  @Override
  public String toString() {
    return "IdeModule [getName()=" + getName() + "]";
  }
}
