/*
 * Packs a single value into a Bundle and reads it back, by default under the key that
 * AidlProviderKit also reads its binder from. setValue picks a typed put method from the value's
 * runtime type, while getValue reads with an untyped get and an unchecked cast to the caller's
 * type.
 */
package cn.renleno.common.ipc;

import android.os.Bundle;
import android.os.Parcelable;

/**
 * 意图框架辅助类
 */
public class BundleKit {

    public static final String DEFAULT_KEY = "value";

    public static <V> Bundle setValue(V v) {
        return setValue(DEFAULT_KEY, v);
    }

    public static <V> Bundle setValue(String key, V v) {
        return setValue(key, v, null);
    }

    public static <V> Bundle setValue(V v, Bundle bundle) {
        return setValue(DEFAULT_KEY, v, bundle);
    }

    /**
     * 支持基本类型、字符串、数组及 Parcelable
     * 除list以外
     *
     * @param key
     * @param v
     * @param bundle
     * @param <V>
     * @return
     */
    public static <V> Bundle setValue(String key, V v, Bundle bundle) {
        // When no Bundle is passed, a new one is created; otherwise the value is added to the
        // caller's Bundle, and that Bundle is returned.
        if (bundle == null) {
            bundle = new Bundle();
        }
        // A null value is stored as a null String, so the key is still present; getValue then sees
        // null and returns the default.
        if (v == null) {
            bundle.putString(key, null);
        } else {
            // Checks run in order and the first match wins. A type matching none of them, such as
            // a List or a Short, leaves the Bundle unchanged without error.
            if (v instanceof Boolean) {
                bundle.putBoolean(key, (Boolean) v);
            } else if (v instanceof Integer) {
                bundle.putInt(key, (Integer) v);
            } else if (v instanceof Long) {
                bundle.putLong(key, (Long) v);
            } else if (v instanceof Float) {
                bundle.putFloat(key, (Float) v);
            } else if (v instanceof Double) {
                bundle.putDouble(key, (Double) v);
            } else if (v instanceof String) {
                bundle.putString(key, (String) v);
            } else if (v instanceof boolean[]) {
                bundle.putBooleanArray(key, (boolean[]) v);
            } else if (v instanceof int[]) {
                bundle.putIntArray(key, (int[]) v);
            } else if (v instanceof long[]) {
                bundle.putLongArray(key, (long[]) v);
            } else if (v instanceof float[]) {
                bundle.putFloatArray(key, (float[]) v);
            } else if (v instanceof double[]) {
                bundle.putDoubleArray(key, (double[]) v);
            } else if (v instanceof byte[]) {
                bundle.putByteArray(key, (byte[]) v);
            } else if (v instanceof String[]) {
                bundle.putStringArray(key, (String[]) v);
            } else if (v instanceof Parcelable) {
                bundle.setClassLoader(bundle.getClassLoader());
                bundle.putParcelable(key, (Parcelable) v);
            }
        }
        return bundle;
    }

    public static <V> V getValue(Bundle bundle, V defaultValue) {
        return getValue(DEFAULT_KEY, defaultValue, bundle);
    }

    public static <V> V getValue(String key, V defaultValue, Bundle bundle) {
        // Returns null, not defaultValue, when the Bundle itself is null.
        if (bundle == null) {
            return null;
        }
        // For example, after setValue(5), getValue(bundle, 0) returns the Integer 5. If the stored
        // type differs from V, the cast fails only where the caller uses the result.
        Object v = bundle.get(key);
        return v != null ? (V) v : defaultValue;
    }

    public static <V> V getParcelableValue(Bundle bundle, V defaultValue,ClassLoader classLoader) {
        if (bundle == null) {
            return null;
        }
        // The loader is set before reading so the Parcelable's class can be resolved; the value is
        // always read from the default key.
        bundle.setClassLoader(classLoader);
        Parcelable v = bundle.getParcelable(DEFAULT_KEY);
        return v != null ? (V) v : defaultValue;
    }
}
