/*
 * A mutation carrying only a key and a precondition, with no value, mask or transforms. Both apply
 * methods throw through Assert.fail, so it cannot be applied to a local or a remote document.
 * Equality and hashing rest on the key and the precondition alone.
 */
package app.mutation;

import com.google.firebase.Timestamp;

import com.google.firebase.firestore.model.DocumentKey;
import com.google.firebase.firestore.model.MutableDocument;

import com.google.firebase.firestore.util.Assert;

/**
 * Represents a Verify verb within a Document.
 * Verify can not be applied locally, and thus it carries no data.
 */
public final class VerifyMutation extends Mutation {
    public VerifyMutation(DocumentKey key, Precondition precondition) {
        super(key, precondition);
    }

    @Override
    public FieldMask getFieldMask() {
        
        // Null mask; there are no fields to report.
        return null;
    }

    @Override
    public FieldMask applyToLocalView(
        MutableDocument maybeDoc, FieldMask mutationMask, Timestamp localWriteTime) {
        // Throws on every call; callers must not pass a VerifyMutation to either apply path.
        throw Assert.fail("VerifyMutation should only be used in Transactions.");
    }

    @Override
    public void applyToRemoteDocument(MutableDocument maybeDoc, MutationResult mutationResult) {
        throw Assert.fail("VerifyMutation should only be used in Transactions.");
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        VerifyMutation that = (VerifyMutation) o;

        
        return hasSameKeyAndPrecondition(that);
    }

    @Override
    public int hashCode() {
        // Matches equals, which compares nothing beyond key and precondition.
        return keyAndPreconditionHashCode();
    }

    @Override
    public String toString() {
        return "VerifyMutation{" + keyAndPreconditionToString() + "}";
    }
}
