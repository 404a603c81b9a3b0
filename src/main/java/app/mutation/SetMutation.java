/*
 * Replaces a document's whole contents with this mutation's value plus any field transform
 * results. Locally it keeps the document's version and marks local mutations. Remotely it takes
 * the server's version and transform results and marks committed mutations.
 */
package app.mutation;

import com.google.firebase.Timestamp;
import com.google.firestore.v1.Value;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.google.firebase.firestore.model.DocumentKey;
import com.google.firebase.firestore.model.FieldPath;
import com.google.firebase.firestore.model.MutableDocument;
import com.google.firebase.firestore.model.ObjectValue;

/**
 * Represents a Set transformation within a Document.
 *
 * Overwrites the contents of the Document with the provided value.
 */
public final class SetMutation extends Mutation {

    private final ObjectValue value;

    public SetMutation(DocumentKey key, ObjectValue data, Precondition precondition) {
        this(key, data, precondition, new ArrayList<FieldTransform>());
    }

    public SetMutation(
        DocumentKey key,
        ObjectValue value,
        Precondition precondition,
        List<FieldTransform> fieldTransforms) {
        super(key, precondition, fieldTransforms);
        this.value = value;
    }

    public ObjectValue getValue() {
        return value;
    }

    @Override
    public FieldMask getFieldMask() {
        
        // No field mask: the mutation covers the whole document, and applyToLocalView likewise
        // returns null after applying.
        return null;
    }

    @Override
    public FieldMask applyToLocalView(
        MutableDocument maybeDoc, FieldMask mutationMask, Timestamp localWriteTime) {
        verifyKeyMatches(maybeDoc);

        if (!getPrecondition().isValidFor(maybeDoc)) {
            
            // The caller's mask is returned unchanged and the document is not touched.
            return mutationMask;
        }

        Map<FieldPath, Value> transformResults =
            localTransformResults(localWriteTime, maybeDoc);
        // Built on value.clone(), so setAll writes the transform results to the clone rather than
        // to this mutation's value field.
        ObjectValue newData = value.clone();
        newData.setAll(transformResults);
        maybeDoc.convertToFoundDocument(maybeDoc.getVersion(), newData).setHasLocalMutations();
        return null;
    }

    @Override
    public void applyToRemoteDocument(MutableDocument maybeDoc, MutationResult mutationResult) {
        verifyKeyMatches(maybeDoc);

        

        // No precondition check here: the server's committed result always overwrites the
        // document, at the result's version.
        ObjectValue newData = value.clone();
        // Transform results are read from the document before it is replaced.
        Map<FieldPath, Value> transformResults =
            serverTransformResults(maybeDoc, mutationResult.getTransformResults());
        newData.setAll(transformResults);
        maybeDoc.convertToFoundDocument(mutationResult.getVersion(), newData).setHasCommittedMutations();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        SetMutation that = (SetMutation) o;
        return hasSameKeyAndPrecondition(that)
            && value.equals(that.value)
            && getFieldTransforms().equals(that.getFieldTransforms());
    }

    @Override
    public int hashCode() {
        // Transforms are left out of the hash, which stays consistent because equals compares them
        // as well.
        return 31 * keyAndPreconditionHashCode() + value.hashCode();
    }

    @Override
    public String toString() {
        return "SetMutation{" + keyAndPreconditionToString() + ", value=" + value + "}";
    }
}
