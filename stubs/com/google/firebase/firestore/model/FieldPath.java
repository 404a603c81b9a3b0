package com.google.firebase.firestore.model;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for Firestore's com.google.firebase.firestore.model.FieldPath (Firestore is not served): the
 * segments leading to a field inside a document ("a.b" is a, then b).
 */
public final class FieldPath {
    public static final FieldPath EMPTY_PATH = new FieldPath(Collections.<String>emptyList());

    private final List<String> segments;

    private FieldPath(List<String> segments) {
        this.segments = segments;
    }

    public static FieldPath fromDotSeparatedPath(String path) {
        return path.isEmpty() ? EMPTY_PATH : new FieldPath(Arrays.asList(path.split("\\.", -1)));
    }

    public boolean isEmpty() {
        return segments.isEmpty();
    }

    public int length() {
        return segments.size();
    }

    public String getSegment(int index) {
        return segments.get(index);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof FieldPath && segments.equals(((FieldPath) o).segments);
    }

    @Override
    public int hashCode() {
        return segments.hashCode();
    }

    @Override
    public String toString() {
        // Segments are joined as they stand; Firestore's FieldPath quotes non-identifier segments
        // in backticks.
        return String.join(".", segments);
    }
}
