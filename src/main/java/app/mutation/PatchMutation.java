/*
 * Writes a partial update into an existing document. For each non-empty path in the field mask it
 * copies this mutation's value at that path, then writes field transform results on top, leaving
 * every other field as it was. Both apply methods first check the key and the precondition. The
 * local path keeps the document's version and reports the fields it touched by widening the
 * caller's mask. The remote path uses the server's version and transform results. A failed
 * precondition leaves the document alone locally but turns it into an unknown document remotely.
 */
package app.mutation;

import com.google.firebase.Timestamp;
import com.google.firestore.v1.Value;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.google.firebase.firestore.model.DocumentKey;
import com.google.firebase.firestore.model.FieldPath;
import com.google.firebase.firestore.model.MutableDocument;
import com.google.firebase.firestore.model.ObjectValue;

/**
 * Represents a Patch transformation within a Document.
 *
 * Applying a PatchMutation has no effect on fields that do not appear in the mask.
 */
public final class PatchMutation extends Mutation {

    private final ObjectValue value;
    private final FieldMask mask;

    public PatchMutation(DocumentKey key,
                         ObjectValue value,
                         FieldMask fieldMask,
                         Precondition precondition) {
        this(key, value, fieldMask, precondition, new ArrayList<FieldTransform>());
    }

    public PatchMutation(DocumentKey key,
                         ObjectValue value,
                         FieldMask fieldMask,
                         Precondition precondition,
                         List<FieldTransform> fieldTransforms) {
        super(key, precondition, fieldTransforms);
        this.value = value;
        this.mask = fieldMask;
    }

    public ObjectValue getValue() {
        return value;
    }

    @Override
    public FieldMask getFieldMask() {
        return mask;
    }

    /** Paths of all field transforms of this mutation. */
    private List<FieldPath> collectKeys() {
        List<FieldPath> fieldPaths = new ArrayList<>();
        for (FieldTransform fieldTransform : getFieldTransforms()) {
            fieldPaths.add(fieldTransform.getFieldPath());
        }
        return fieldPaths;
    }

    /** This mutation's values for every non-empty path in the mask. */
    private Map<FieldPath, Value> collectDefaults() {
        Map<FieldPath, Value> defaults = new HashMap<>();
        for (FieldPath field : mask.getMask()) {
            // The empty path stands for the whole document, so it adds no entry; a mask of {a,
            // b.c, empty} gives entries for a and b.c only.
            if (!field.isEmpty()) {
                defaults.put(field, value.get(field));
            }
        }
        return defaults;
    }

    @Override
    public FieldMask applyToLocalView(
        MutableDocument maybeDoc, FieldMask mutationMask, Timestamp localWriteTime) {
        verifyKeyMatches(maybeDoc);

        // A failed precondition returns the caller's mask as is, leaving both the document and the
        // mask unchanged.
        if (!getPrecondition().isValidFor(maybeDoc)) {
            return mutationMask;
        }

        // Transform results are computed from the document before the patch values are written
        // into it.
        Map<FieldPath, Value> transformResults = localTransformResults(localWriteTime, maybeDoc);

        Map<FieldPath, Value> patchResults = collectDefaults();
        

        ObjectValue newData = maybeDoc.getData();
        newData.setAll(patchResults);
        // Written after the patch values, so a transform on the same path wins.
        newData.setAll(transformResults);

        // Keeps the document's current version; only a server result supplies a new one.
        maybeDoc.convertToFoundDocument(maybeDoc.getVersion(), maybeDoc.getData()).setHasLocalMutations();

        // A null mask is passed on as null, as SetMutation also returns null after replacing the
        // whole document.
        if (mutationMask == null) {
            return null;
        } else {
            Set<FieldPath> mergeMaskSet = new HashSet<>(mutationMask.getMask());
            
            mergeMaskSet.addAll(mask.getMask());
            
            mergeMaskSet.addAll(collectKeys());

            // Union example: caller mask {x}, this mask {a, b.c} and a transform on d give {x, a,
            // b.c, d}.
            return FieldMask.fromSet(mergeMaskSet);
        }
    }

    @Override
    public void applyToRemoteDocument(MutableDocument maybeDoc, MutationResult mutationResult) {
        verifyKeyMatches(maybeDoc);

        if (!getPrecondition().isValidFor(maybeDoc)) {
            

            // Remotely, a failed precondition replaces the document with an unknown one at the
            // committed version instead of patching it.
            maybeDoc.convertToUnknownDocument(mutationResult.getVersion());
            return;
        }

        Map<FieldPath, Value> transformResults =
            serverTransformResults(maybeDoc, mutationResult.getTransformResults());

        Map<FieldPath, Value> patchResults = collectDefaults();

        ObjectValue newData = maybeDoc.getData();
        newData.setAll(patchResults);
        newData.setAll(transformResults);
        
        // Takes the server's version and marks committed rather than local mutations.
        maybeDoc.convertToFoundDocument(mutationResult.getVersion(), maybeDoc.getData()).setHasCommittedMutations();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        PatchMutation that = (PatchMutation) o;

        return hasSameKeyAndPrecondition(that)
            && value.equals(that.value)
            && mask.equals(that.mask)
            && getFieldTransforms().equals(that.getFieldTransforms());
    }


    @Override
    public int hashCode() {
        // Mask and transforms are left out of the hash; objects equal under equals still hash
        // alike because equals compares those fields too.
        return 31 * keyAndPreconditionHashCode() + value.hashCode();
    }

    @Override
    public String toString() {
        return "PatchMutation{" + keyAndPreconditionToString() + ", mask=" + mask + ", value=" + value + "}";
    }
}
