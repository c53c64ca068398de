/*
 * Pairs a key with a display label: toString shows only the label, while equals and hashCode
 * compare only the key and ignore the label. A null key and the key "-1" count as the same empty
 * key.
 */
package com.valvonex.bitmapview.client;

/**
 * Keyed String.
 */
public final class KeyedLabel {
    public String key;
    public String label;

    public KeyedLabel(String key, String label) {
        this.key = key;
        this.label = label;
    }

    @Override
    public final String toString() {
        return label;
    }

    @Override
    public final boolean equals(Object rhs) {
        if (!(rhs instanceof KeyedLabel)) {
            return false;
        }
        KeyedLabel o = (KeyedLabel) rhs;
        // An empty key (null or "-1") matches only another empty key, so new KeyedLabel(null, "a")
        // equals new KeyedLabel("-1", "b").
        if ((key == null) || ("-1".equals(key))) {
            if ((o.key != null) && (!"-1".equals(o.key))) {
                return false;
            }
        } else if (!key.equals(o.key)) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // All empty keys hash to 0, which keeps hashCode consistent with equals.
        return ((key == null) || ("-1".equals(key))) ? 0 : key.hashCode();
    }
}
