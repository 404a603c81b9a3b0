/*
 * Applies patch, set and verify mutations to one document, both as a local write and as a write
 * the server has acknowledged. Each test builds a fresh document with doc(), because applying a
 * mutation changes the document in place. STAMP adds one transform on field "t". Locally that
 * field becomes a server-timestamp value for NOW; from the server it takes the first transform
 * result in the MutationResult.
 */
package app.mutation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.google.firebase.Timestamp;
import com.google.firebase.firestore.model.DocumentKey;
import com.google.firebase.firestore.model.FieldPath;
import com.google.firebase.firestore.model.MutableDocument;
import com.google.firebase.firestore.model.ObjectValue;
import com.google.firebase.firestore.model.ServerTimestamps;
import com.google.firebase.firestore.model.SnapshotVersion;
import com.google.firestore.v1.Value;
import java.util.List;
import java.util.Set;
import org.junit.Test;

public class MutationTest {
    private static final DocumentKey KEY = DocumentKey.fromPathString("devices/tv1");
    /**
     * V1 is the stored document's version, V2 is the version the server returns after a write, and
     * NOW is the local write time.
     */
    private static final SnapshotVersion V1 = new SnapshotVersion(new Timestamp(1, 0));
    private static final SnapshotVersion V2 = new SnapshotVersion(new Timestamp(2, 0));
    private static final Timestamp NOW = new Timestamp(5, 0);
    private static final List<FieldTransform> STAMP = List.of(new FieldTransform(path("t"), NoopOverlay.getInstance()));

    private static FieldPath path(String path) {
        return FieldPath.fromDotSeparatedPath(path);
    }

    /**
     * Takes pairs of path and value; a dotted path such as "b.c" sets c inside map b. An odd count
     * of arguments reads past the end and throws.
     */
    private static ObjectValue data(String... pathsAndValues) {
        ObjectValue data = new ObjectValue();
        for (int i = 0; i < pathsAndValues.length; i += 2) {
            data.set(path(pathsAndValues[i]), Value.of(pathsAndValues[i + 1]));
        }
        return data;
    }

    private static MutableDocument doc() {
        // Starts at V1 with a=1, b.c=2 and e=3.
        return MutableDocument.newFoundDocument(KEY, V1, data("a", "1", "b.c", "2", "e", "3"));
    }

    /**
     * The mask names b.c, d and e, so b.c is replaced, d is added, and e is deleted because it is
     * absent from the value. x lies outside the mask and is ignored.
     */
    @Test
    public void patchLocallyWritesMaskedFieldsAndMergesMasks() {
        PatchMutation patch = new PatchMutation(KEY, data("b.c", "new", "d", "4", "x", "unmasked"),
            FieldMask.fromSet(Set.of(path("b.c"), path("d"), path("e"))), Precondition.exists(true), STAMP);
        MutableDocument doc = doc();
        FieldMask mask = patch.applyToLocalView(doc, FieldMask.fromSet(Set.of(path("a"))), NOW);

        // The returned mask joins the mask passed in ({a}), the patch's own mask and the
        // transformed field t.
        assertEquals(Set.of(path("a"), path("b.c"), path("d"), path("e"), path("t")), mask.getMask());
        ObjectValue expected = data("a", "1", "b.c", "new", "d", "4");
        expected.set(path("t"), ServerTimestamps.valueOf(NOW, null));
        assertEquals(expected, doc.getData());
        assertTrue(doc.hasLocalMutations());
        // A local apply marks the document but keeps its version at V1.
        assertEquals(V1, doc.getVersion());
        // The same patch over other fields is another mutation.
        assertNotEquals(patch, new PatchMutation(KEY, patch.getValue(), FieldMask.fromSet(Set.of(path("d"))),
            Precondition.exists(true), STAMP));
    }

    @Test
    public void patchFromServerTakesVersionAndTransformResults() {
        PatchMutation patch = new PatchMutation(KEY, data("d", "4"), FieldMask.fromSet(Set.of(path("d"))),
            Precondition.NONE, STAMP);
        MutableDocument doc = doc();
        // The result carries the new version and one value per transform, here NOW for t.
        patch.applyToRemoteDocument(doc, new MutationResult(V2, List.of(Value.of(NOW))));
        assertEquals(Value.of("4"), doc.getField(path("d")));
        // From the server, t holds the plain timestamp rather than a server-timestamp value.
        assertEquals(Value.of(NOW), doc.getField(path("t")));
        assertEquals(V2, doc.getVersion());
        assertTrue(doc.hasCommittedMutations());
    }

    @Test
    public void setReplacesTheDocumentLocallyAndFromServer() {
        ObjectValue value = data("x", "on");
        SetMutation set = new SetMutation(KEY, value, Precondition.NONE, STAMP);
        MutableDocument local = doc();
        // A set replaces the whole document, so it returns null instead of a mask, even though {a}
        // came in.
        assertNull(set.applyToLocalView(local, FieldMask.fromSet(Set.of(path("a"))), NOW));
        ObjectValue expected = data("x", "on");
        expected.set(path("t"), ServerTimestamps.valueOf(NOW, null));
        // Only x and t remain; a, b and e are gone.
        assertEquals(expected, local.getData());
        assertTrue(local.hasLocalMutations());
        // The mutation's own value still lacks t, so the transform was written only into the
        // document.
        assertNull(value.get(path("t")));

        // The server path also turns a document that was never found into a found one.
        MutableDocument remote = MutableDocument.newInvalidDocument(KEY);
        set.applyToRemoteDocument(remote, new MutationResult(V2, List.of(Value.of(NOW))));
        assertTrue(remote.isFoundDocument() && remote.hasCommittedMutations());
        assertEquals(Value.of("on"), remote.getField(path("x")));
        assertEquals(Value.of(NOW), remote.getField(path("t")));
        assertEquals(V2, remote.getVersion());
    }

    @Test
    public void failedPreconditionKeepsLocalDocAndMakesRemoteUnknown() {
        // The precondition requires update time V2, but doc() is at V1, so it fails. This patch
        // has no transforms, hence the empty result list.
        PatchMutation patch = new PatchMutation(KEY, data("a", "9"), FieldMask.fromSet(Set.of(path("a"))),
            Precondition.updateTime(V2));
        MutableDocument doc = doc();
        FieldMask mask = FieldMask.fromSet(Set.of(path("z")));
        // A failed local apply returns the very mask it was given and leaves data and flags
        // untouched.
        assertSame(mask, patch.applyToLocalView(doc, mask, NOW));
        assertEquals(Value.of("1"), doc.getField(path("a")));
        assertFalse(doc.hasLocalMutations());

        // On the server path, a failed precondition still moves the document to the result
        // version, as an unknown document.
        patch.applyToRemoteDocument(doc, new MutationResult(V2, List.of()));
        assertTrue(doc.isUnknownDocument());
        assertEquals(V2, doc.getVersion());
    }

    /**
     * Applying a verify mutation locally is refused with an AssertionError.
     */
    @Test(expected = AssertionError.class)
    public void verifyCannotBeApplied() {
        new VerifyMutation(KEY, Precondition.NONE).applyToLocalView(doc(), null, NOW);
    }
}
