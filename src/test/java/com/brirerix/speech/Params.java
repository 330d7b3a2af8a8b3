/*
 * Backs the bridge's ReadableMap with a HashMap so tests can build recorder params as key and
 * value pairs. It also provides await, the polling helper the tests use to wait for other threads.
 * Each getter casts the stored object, so a value of the wrong type throws ClassCastException. A
 * missing key in getInt, getDouble or getBoolean throws NullPointerException.
 */
package com.brirerix.speech;

import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.ReadableMapKeySetIterator;
import com.facebook.react.bridge.ReadableType;

import java.util.HashMap;
import java.util.Iterator;
import java.util.function.BooleanSupplier;

/**
 * The host's part: the React Native bridge hands the recorders ReadableMaps, and 0.20.1 has no
 * Java-only one, so this one keeps its values in a HashMap.
 */
public class Params extends HashMap<String, Object> implements ReadableMap {

    public static Params of(Object... keysAndValues) {
        Params params = new Params();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            // Keys and values alternate, so of("mode", 1) puts 1 under "mode". An odd argument
            // count throws ArrayIndexOutOfBoundsException on the last key.
            params.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return params;
    }

    /** Waits up to ten seconds for a condition that another thread makes true. */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        // 1000 checks 10 ms apart make up the ten seconds. The condition is checked once more
        // after the loop, so a success on the last sleep still passes.
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
        }
        if (!condition.getAsBoolean()) {
            throw new AssertionError("timed out");
        }
    }

    @Override
    public boolean hasKey(String name) {
        return containsKey(name);
    }

    @Override
    public boolean isNull(String name) {
        // A missing key also counts as null, because get returns null in both cases.
        return get(name) == null;
    }

    @Override
    public boolean getBoolean(String name) {
        return (Boolean) get(name);
    }

    @Override
    public double getDouble(String name) {
        return ((Number) get(name)).doubleValue();
    }

    @Override
    public int getInt(String name) {
        // Going through Number lets any numeric type be stored: a stored 1.7 gives 1.
        return ((Number) get(name)).intValue();
    }

    @Override
    public String getString(String name) {
        return (String) get(name);
    }

    @Override
    public ReadableArray getArray(String name) {
        return (ReadableArray) get(name);
    }

    @Override
    public ReadableMap getMap(String name) {
        return (ReadableMap) get(name);
    }

    @Override
    public ReadableType getType(String name) {
        Object value = get(name);
        // The checks run in order with Array as the fallback, so any other object is reported as
        // an array.
        return value == null ? ReadableType.Null : value instanceof Boolean ? ReadableType.Boolean
                : value instanceof Number ? ReadableType.Number : value instanceof String ? ReadableType.String
                : value instanceof ReadableMap ? ReadableType.Map : ReadableType.Array;
    }

    @Override
    public ReadableMapKeySetIterator keySetIterator() {
        // Walks the live key set, so changing the map during the iteration throws
        // ConcurrentModificationException.
        final Iterator<String> keys = keySet().iterator();
        return new ReadableMapKeySetIterator() {
            @Override
            public boolean hasNextKey() {
                return keys.hasNext();
            }

            @Override
            public String nextKey() {
                return keys.next();
            }
        };
    }
}
