/*
 * Pairs one field path with an Overlay operation. Two transforms are equal only when both their
 * paths and their operations are equal.
 */
package app.mutation;

import com.google.firebase.firestore.model.FieldPath;

/** A transform (such as a server timestamp) applied to one field when its mutation is applied. */
public final class FieldTransform {
    private final FieldPath fieldPath;
    private final Overlay operation;

    public FieldTransform(FieldPath fieldPath, Overlay operation) {
        this.fieldPath = fieldPath;
        this.operation = operation;
    }

    public FieldPath getFieldPath() {
        return fieldPath;
    }

    public Overlay getOperation() {
        return operation;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof FieldTransform)) {
            return false;
        }
        FieldTransform that = (FieldTransform) o;
        return fieldPath.equals(that.fieldPath) && operation.equals(that.operation);
    }

    @Override
    public int hashCode() {
        // Path and operation both feed the hash, in step with equals, so equal transforms hash
        // alike as long as Overlay's own hashCode follows its equals.
        return 31 * fieldPath.hashCode() + operation.hashCode();
    }
}
