/*
 * Stand-in for com.google.android.gms.wearable.DataMap of play-services-wearable (not served here):
 * a map of typed values carried by data items and messages. Stand-in code, not Google's; its bytes
 * are this stand-in's own format (DataOutputStream: entry count, then key, type tag, value).
 */
package com.google.android.gms.wearable;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public class DataMap {
    private static final byte TYPE_INT = 1;
    private static final byte TYPE_STRING = 2;

    private final Map<String, Object> mMap = new HashMap<>();

    public void putInt(String key, int value) {
        mMap.put(key, value);
    }

    public void putString(String key, String value) {
        mMap.put(key, value);
    }

    public void clear() {
        mMap.clear();
    }

    public void putAll(DataMap dataMap) {
        mMap.putAll(dataMap.mMap);
    }

    @SuppressWarnings("unchecked")
    public <T> T get(String key) {
        return (T) mMap.get(key);
    }

    public int getInt(String key) {
        return getInt(key, 0);
    }

    /** The int at key; the default when it is missing or of another type (as the real map does). */
    public int getInt(String key, int defaultValue) {
        Object value = mMap.get(key);
        return value instanceof Integer ? (Integer) value : defaultValue;
    }

    public String getString(String key) {
        return getString(key, null);
    }

    public String getString(String key, String defaultValue) {
        Object value = mMap.get(key);
        return value instanceof String ? (String) value : defaultValue;
    }

    public boolean containsKey(String key) {
        return mMap.containsKey(key);
    }

    public Set<String> keySet() {
        return mMap.keySet();
    }

    public byte[] toByteArray() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeInt(mMap.size());
            for (Map.Entry<String, Object> entry : mMap.entrySet()) {
                out.writeUTF(entry.getKey());
                Object value = entry.getValue();
                if (value instanceof Integer) {
                    out.writeByte(TYPE_INT);
                    out.writeInt((Integer) value);
                } else if (value instanceof String) {
                    byte[] text = ((String) value).getBytes(StandardCharsets.UTF_8);
                    out.writeByte(TYPE_STRING);
                    out.writeInt(text.length);
                    out.write(text);
                } else {
                    // Only int and String values can be written, while the real map also carries
                    // longs, booleans, arrays, assets and nested maps; anything else, null
                    // included, ends here.
                    throw new IllegalStateException("Unsupported value for " + entry.getKey() + ": " + value);
                }
            }
            out.flush();
            return bytes.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Reads the bytes of toByteArray; no bytes give an empty map, bad bytes an IllegalArgumentException. */
    public static DataMap fromByteArray(byte[] bytes) {
        DataMap dataMap = new DataMap();
        if (bytes == null || bytes.length == 0) {
            return dataMap;
        }
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes));
            for (int count = in.readInt(); count > 0; count--) {
                String key = in.readUTF();
                byte type = in.readByte();
                if (type == TYPE_INT) {
                    dataMap.mMap.put(key, in.readInt());
                } else if (type == TYPE_STRING) {
                    byte[] text = new byte[in.readInt()];
                    in.readFully(text);
                    dataMap.mMap.put(key, new String(text, StandardCharsets.UTF_8));
                } else {
                    throw new IOException("Unknown type " + type + " for " + key);
                }
            }
            if (in.available() > 0) {
                throw new IOException("Trailing bytes");
            }
        } catch (IOException | RuntimeException e) {
            throw new IllegalArgumentException("Unable to convert data", e);
        }
        return dataMap;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof DataMap && mMap.equals(((DataMap) o).mMap);
    }

    @Override
    public int hashCode() {
        return mMap.hashCode();
    }

    /** The entries sorted by key, so equal maps print alike. */
    @Override
    public String toString() {
        return new TreeMap<>(mMap).toString();
    }
}
