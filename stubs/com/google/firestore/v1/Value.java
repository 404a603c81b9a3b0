package com.google.firestore.v1;

import java.util.Collections;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

/**
 * Stand-in for Firestore's com.google.firestore.v1.Value message (Firestore is not served): an immutable
 * value, either a scalar (String, Long, Double, Boolean, com.google.firebase.Timestamp or null) or a map of
 * named fields.
 */
public final class Value {
    /**
     * Firestore's Value is a protobuf message with one typed field set per value (stringValue,
     * mapValue and so on), built through newBuilder().
     */
    private final Object scalar;
    private final Map<String, Value> fields;

    private Value(Object scalar, Map<String, Value> fields) {
        this.scalar = scalar;
        this.fields = fields;
    }

    public static Value of(Object scalar) {
        return new Value(scalar, null);
    }

    public static Value ofMap(Map<String, Value> fields) {
        return new Value(null, Collections.unmodifiableMap(new TreeMap<>(fields)));
    }

    public boolean hasMapValue() {
        return fields != null;
    }

    /** The map's fields; empty for a scalar. */
    public Map<String, Value> getFieldsMap() {
        return fields != null ? fields : Collections.<String, Value>emptyMap();
    }

    public Object getScalar() {
        return scalar;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Value && Objects.equals(scalar, ((Value) o).scalar)
            && Objects.equals(fields, ((Value) o).fields);
    }

    @Override
    public int hashCode() {
        return Objects.hash(scalar, fields);
    }

    @Override
    public String toString() {
        return fields != null ? fields.toString() : String.valueOf(scalar);
    }
}
