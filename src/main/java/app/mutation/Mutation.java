/*
 * Base for document writes. It holds the key, the precondition and the ordered field transforms,
 * and gives subclasses helpers to check keys and to work out transformed field values. For the
 * local view, localTransformResults asks each transform's operation for a value, using the field's
 * current content and the local write time. Once the server replies, serverTransformResults pairs
 * the server's values with the transforms by position. The key and precondition helpers let
 * subclasses build equals, hashCode and toString on the shared fields.
 */
package app.mutation;

import com.google.firebase.Timestamp;
import com.google.firestore.v1.Value;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.google.firebase.firestore.model.DocumentKey;
import com.google.firebase.firestore.model.MutableDocument;
import com.google.firebase.firestore.model.FieldPath;

import com.google.firebase.firestore.util.Assert;

/**
 * A write to one document: its key, the precondition the document must meet and the field transforms
 * applied with it. Subclasses apply it to a local view (latency compensation) or to the document the
 * server committed.
 */
public abstract class Mutation {
    private final DocumentKey key;
    private final Precondition precondition;
    private final List<FieldTransform> fieldTransforms;

    Mutation(DocumentKey key, Precondition precondition) {
        // Without transforms, the mutation gets its own empty list.
        this(key, precondition, new ArrayList<FieldTransform>());
    }

    Mutation(DocumentKey key, Precondition precondition, List<FieldTransform> fieldTransforms) {
        this.key = key;
        this.precondition = precondition;
        this.fieldTransforms = fieldTransforms;
    }

    public DocumentKey getKey() {
        return key;
    }

    public Precondition getPrecondition() {
        return precondition;
    }

    public List<FieldTransform> getFieldTransforms() {
        // The list itself is returned, in the order that serverTransformResults relies on.
        return fieldTransforms;
    }

    /** The fields this mutation writes, or null when it writes the whole document (or none). */
    public abstract FieldMask getFieldMask();

    /**
     * Applies this mutation to the local view of maybeDoc; returns the mask of fields changed so far
     * (mutationMask plus this mutation's fields), or null when the whole document changed.
     */
    public abstract FieldMask applyToLocalView(
        MutableDocument maybeDoc, FieldMask mutationMask, Timestamp localWriteTime);

    /** Applies this mutation as the server committed it, with the server's version and transform results. */
    public abstract void applyToRemoteDocument(MutableDocument maybeDoc, MutationResult mutationResult);

    /**
     * Throws when maybeDoc has a different key, which stops a mutation from being applied to
     * another document.
     */
    void verifyKeyMatches(MutableDocument maybeDoc) {
        if (!maybeDoc.getKey().equals(getKey())) {
            throw Assert.fail("Can only apply a mutation to a document with the same key");
        }
    }

    /** Each transformed field's local view, worked out from its current value in maybeDoc. */
    Map<FieldPath, Value> localTransformResults(Timestamp localWriteTime, MutableDocument maybeDoc) {
        Map<FieldPath, Value> results = new HashMap<>();
        for (FieldTransform transform : fieldTransforms) {
            // Each transform reads the field as it stands in maybeDoc, not the result of an
            // earlier transform. Two transforms on one path leave the later one's value in the
            // map.
            Value previous = maybeDoc.getField(transform.getFieldPath());
            results.put(transform.getFieldPath(), transform.getOperation().computeView(previous, localWriteTime));
        }
        return results;
    }

    /** Each transformed field's value from the server's results, given in the order of the transforms. */
    Map<FieldPath, Value> serverTransformResults(MutableDocument maybeDoc, List<Value> serverResults) {
        // Results are matched by index, so the counts must agree: two transforms with one server
        // value throw here.
        if (serverResults.size() != fieldTransforms.size()) {
            throw Assert.fail("server transform count (%d) should match field transform count (%d)",
                serverResults.size(), fieldTransforms.size());
        }
        Map<FieldPath, Value> results = new HashMap<>();
        for (int i = 0; i < serverResults.size(); i++) {
            FieldTransform transform = fieldTransforms.get(i);
            Value previous = maybeDoc.getField(transform.getFieldPath());
            // overlay combines the field's current value with the server's i-th value for the i-th
            // transform.
            results.put(transform.getFieldPath(), transform.getOperation().overlay(previous, serverResults.get(i)));
        }
        return results;
    }

    boolean hasSameKeyAndPrecondition(Mutation other) {
        return key.equals(other.key) && precondition.equals(other.precondition);
    }

    int keyAndPreconditionHashCode() {
        return 31 * key.hashCode() + precondition.hashCode();
    }

    String keyAndPreconditionToString() {
        return "key=" + key + ", precondition=" + precondition;
    }
}
