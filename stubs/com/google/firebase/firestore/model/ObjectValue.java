package com.google.firebase.firestore.model;

import com.google.firestore.v1.Value;

import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;

/**
 * Stand-in for Firestore's com.google.firebase.firestore.model.ObjectValue (Firestore is not served): a
 * document's fields, read and written by field path; nested maps are created on write.
 */
public final class ObjectValue implements Cloneable {
    private Value root;

    public ObjectValue() {
        this(Value.ofMap(Collections.<String, Value>emptyMap()));
    }

    private ObjectValue(Value root) {
        this.root = root;
    }

    public static ObjectValue fromMap(Map<String, Value> fields) {
        return new ObjectValue(Value.ofMap(fields));
    }

    /** The value at path (the whole object for the empty path), or null when there is none. */
    public Value get(FieldPath path) {
        Value current = root;
        for (int i = 0; i < path.length() && current != null; i++) {
            current = current.getFieldsMap().get(path.getSegment(i));
        }
        return current;
    }

    /**
     * An empty path throws IndexOutOfBoundsException here; Firestore's ObjectValue fails its own
     * assertion (an AssertionError).
     */
    public void set(FieldPath path, Value value) {
        root = with(root, path, 0, value);
    }

    /** Sets every path to its value; a null value deletes the field. */
    public void setAll(Map<FieldPath, Value> data) {
        for (Map.Entry<FieldPath, Value> entry : data.entrySet()) {
            set(entry.getKey(), entry.getValue());
        }
    }

    private static Value with(Value map, FieldPath path, int index, Value value) {
        Map<String, Value> fields = new TreeMap<>(map == null ? Collections.<String, Value>emptyMap() : map.getFieldsMap());
        String segment = path.getSegment(index);
        if (index == path.length() - 1) {
            if (value == null) {
                fields.remove(segment);
            } else {
                fields.put(segment, value);
            }
        } else if (value != null || (fields.get(segment) != null && fields.get(segment).hasMapValue())) {
            fields.put(segment, with(fields.get(segment), path, index + 1, value));
        }
        return Value.ofMap(fields);
    }

    @Override
    public ObjectValue clone() {
        // Values are immutable, so the copy may share them.
        return new ObjectValue(root);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ObjectValue && root.equals(((ObjectValue) o).root);
    }

    @Override
    public int hashCode() {
        return root.hashCode();
    }

    @Override
    public String toString() {
        return root.toString();
    }
}
