/*
 * Carries the server's commit version and transform values for one mutation, kept as given.
 */
package app.mutation;

import com.google.firestore.v1.Value;

import java.util.List;

import com.google.firebase.firestore.model.SnapshotVersion;

/** The server's outcome of one mutation: the version it committed at and one result per field transform. */
public final class MutationResult {
    private final SnapshotVersion version;
    private final List<Value> transformResults;

    public MutationResult(SnapshotVersion version, List<Value> transformResults) {
        this.version = version;
        this.transformResults = transformResults;
    }

    public SnapshotVersion getVersion() {
        return version;
    }

    /**
     * The i-th value belongs to the i-th field transform, and the count must equal the transform
     * count, as serverTransformResults checks.
     */
    public List<Value> getTransformResults() {
        return transformResults;
    }
}
