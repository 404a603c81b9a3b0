/*
 * Holds at most one of updateTime and exists, since each factory sets only one and NONE sets
 * neither. isValidFor tests a document against whichever one is set.
 */
package app.mutation;

import java.util.Objects;

import com.google.firebase.firestore.model.MutableDocument;
import com.google.firebase.firestore.model.SnapshotVersion;

/**
 * What a document must be for a mutation to apply: nothing (NONE), existing or missing (exists), or
 * found at an exact version (updateTime).
 */
public final class Precondition {
    /**
     * With both fields null, isValidFor returns true for any document.
     */
    public static final Precondition NONE = new Precondition(null, null);

    private final SnapshotVersion updateTime;
    private final Boolean exists;

    private Precondition(SnapshotVersion updateTime, Boolean exists) {
        this.updateTime = updateTime;
        this.exists = exists;
    }

    public static Precondition exists(boolean exists) {
        return new Precondition(null, exists);
    }

    public static Precondition updateTime(SnapshotVersion updateTime) {
        return new Precondition(updateTime, null);
    }

    public boolean isValidFor(MutableDocument maybeDoc) {
        if (updateTime != null) {
            // A version check implies existence: a missing document fails before versions are
            // compared.
            return maybeDoc.isFoundDocument() && maybeDoc.getVersion().equals(updateTime);
        }
        // With exists null, any document passes. exists(false) passes only a missing document, and
        // exists(true) only a found one.
        return exists == null || exists == maybeDoc.isFoundDocument();
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Precondition)) {
            return false;
        }
        Precondition that = (Precondition) o;
        // Objects.equals treats two nulls as equal, so a precondition with neither field set
        // equals NONE.
        return Objects.equals(updateTime, that.updateTime) && Objects.equals(exists, that.exists);
    }

    @Override
    public int hashCode() {
        return Objects.hash(updateTime, exists);
    }

    @Override
    public String toString() {
        return updateTime != null ? "Precondition{updateTime=" + updateTime + "}"
            : exists != null ? "Precondition{exists=" + exists + "}" : "Precondition{<none>}";
    }
}
