/*
 * Wraps a set of field paths with value equality, so two masks over equal sets compare and hash
 * the same.
 */
package app.mutation;

import java.util.Set;

import com.google.firebase.firestore.model.FieldPath;

/** The set of field paths a mutation writes. */
public final class FieldMask {
    private final Set<FieldPath> mask;

    private FieldMask(Set<FieldPath> mask) {
        // The set given to fromSet is kept as is, so equality and hash follow it if the caller
        // later changes it.
        this.mask = mask;
    }

    public static FieldMask fromSet(Set<FieldPath> mask) {
        return new FieldMask(mask);
    }

    public Set<FieldPath> getMask() {
        return mask;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof FieldMask && mask.equals(((FieldMask) o).mask);
    }

    @Override
    public int hashCode() {
        return mask.hashCode();
    }

    @Override
    public String toString() {
        return "FieldMask{mask=" + mask + "}";
    }
}
