package com.talnolio.javarebel;

import org.json.simple.JSONObject;

/**
 * Typed reads of the fields of a JSON answer.
 */
final class JsonFields {

  static String getString(JSONObject json, String key) {
    Object value = json.get(key);
    return value == null ? null : value.toString();
  }

  static Long getLong(JSONObject json, String key) {
    Object value = json.get(key);
    return value == null ? null : Long.valueOf(value.toString());
  }

  static byte[] getBytes(JSONObject json, String key) {
    return Base64Codec.decode(getString(json, key));
  }
}
