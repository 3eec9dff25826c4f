/*
 * Records the parameter values set on a prepared statement as SQL-literal text keyed by parameter
 * index, for splicing into logged SQL. handle receives every intercepted call, records only names
 * found in setterMethods, and chooses the formatting from the setter name's type suffix. Setting
 * an index again replaces its earlier text. Keys are kept in descending order, so iterator yields
 * the last parameter first.
 */
package org.zeroturnaround.jrebel.toolbar.proxy;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class PreparedStatementParams {
    /**
     * Byte arrays longer than this are logged as a size marker rather than as hex.
     */
    private static final int MAX_HANDLED_ARR_LENGTH = 20;
    
    private static final List<String> setterMethods = Arrays.asList(
            "setBigDecimal",
            "setBoolean",
            "setByte",
            "setDouble",
            "setFloat",
            "setInt",
            "setLong",
            "setShort",
            "setRowId",
            "setDate",
            "setTime",
            "setTimestamp",
            "setNString",
            "setString",
            "setNull",
            "setObject",
            "setBytes",
            "setArray",
            "setAsciiStream",
            "setBlob",
            "setCharacterStream",
            "setClob",
            "setNCharacterStream",
            "setNClob",
            "setRef",
            "setSQLXML"
            );
    
    private static final List<String> numericTypes = Arrays.asList("Byte", "Short", "Int", "Integer", "Long", "Float", "Double", "BigDecimal", "Boolean", "RowId");
    private static final List<String> quotedTypes = Arrays.asList("Date", "Time", "Timestamp", "String", "NString");
    
    private final Map<Integer, String> params = new TreeMap<Integer, String>(Collections.reverseOrder());
    
    public int size() { return params.size(); };
    public Iterator<String> iterator() { return params.values().iterator(); };
    
    public void handle(Method method, Object[] args) {
        String name = method.getName();
        if(setterMethods.contains(name)) {
            // For example, setTimestamp gives Timestamp, which is quoted. setBlob gives Blob,
            // which is listed as a setter but falls to handleUnsupported as <Blob>.
            String type = name.substring(3); // 'setAbcDef' -> 'AbcDef'
            // Every listed setter takes the int index first, boxed to Integer by reflection, and
            // the value second. setNull's second argument is its SQL type, which is not used.
            Integer pos = (Integer) args[0];
            Object value = args[1];
            if(numericTypes.contains(type)) {
                handleNumeric(pos, value);
            } else if(quotedTypes.contains(type)) {
                handleQuoted(pos, value);
            } else if("Null".equals(type)) {
                handleNull(pos);
            } else if("Object".equals(type)) {
                handleObject(pos, value);
            } else if("Bytes".equals(type)) {
                handleBytes(pos, value);
            } else {
                handleUnsupported(pos, type);
            }
        }
        
    }

    private void handleNumeric(Integer pos, Object value) {
        params.put(pos, String.valueOf(value));
    }
    
    private void handleQuoted(Integer pos, Object value) {
        params.put(pos, "'"+ value + "'");
    }
    
    private void handleNull(Integer pos) {
        params.put(pos, "null");
    }
    
    /**
     * Classifies the value by the simple name of its runtime class, so an Integer or a Timestamp
     * is formatted like the matching typed setter. Any array, including byte[], becomes <Array>.
     */
    private void handleObject(Integer pos, Object value) {
        if(value == null) {
            handleNull(pos);
        } else if(value.getClass().isArray()) {
            handleUnsupported(pos, "Array");
        } else {
            String type = value.getClass().getSimpleName();
            if(quotedTypes.contains(type)) {
                handleQuoted(pos, value);
            } else if(numericTypes.contains(type)) {
                handleNumeric(pos, value);
            } else {
                handleUnsupported(pos, type);
            }
        }
        
    }
    
    private void handleBytes(Integer pos, Object value) {
        if(value == null) {
            handleNull(pos);
        } else {
            byte[] arr = (byte[]) value;
            // With the limit of 20, the array {0x0A, (byte)0xFF} becomes '0AFF', and a 21-byte
            // array becomes <Byte[21]>.
            if(arr.length > MAX_HANDLED_ARR_LENGTH) {
                handleUnsupported(pos, "Byte["+arr.length+"]");
            } else {
                handleQuoted(pos, bytesToHex(arr));
            }
        }
    }

    /**
     * Stores the type name in angle brackets without quotes, for example <Blob>, so the log shows
     * which type was skipped.
     */
    private void handleUnsupported(Integer pos, String type) {
        handleNumeric(pos, "<"+type+">");
    }
    
    private final static char[] hexArray = "0123456789ABCDEF".toCharArray();
    private static String bytesToHex(byte[] bytes) {
        char[] hexChars = new char[bytes.length * 2];
        for ( int j = 0; j < bytes.length; j++ ) {
            // Masking prevents sign extension: byte -1 becomes 255, whose two nibbles 15 and 15
            // are written as FF.
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }

    @Override
    public String toString() {
        return params.toString();
    }
}
