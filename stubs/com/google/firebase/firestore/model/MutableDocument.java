package com.google.firebase.firestore.model;

import com.google.firestore.v1.Value;

/**
 * Stand-in for Firestore's com.google.firebase.firestore.model.MutableDocument (Firestore is not served): a
 * document that mutations change in place - its kind (invalid, found, unknown), version, data and whether
 * local or committed mutations are pending on it.
 */
public final class MutableDocument {
    /**
     * Firestore's MutableDocument also has a NO_DOCUMENT kind (a document known to be deleted);
     * this stub has none.
     */
    private enum DocumentType { INVALID, FOUND_DOCUMENT, UNKNOWN_DOCUMENT }

    private enum DocumentState { SYNCED, HAS_LOCAL_MUTATIONS, HAS_COMMITTED_MUTATIONS }

    private final DocumentKey key;
    private DocumentType documentType;
    private SnapshotVersion version;
    private ObjectValue value;
    private DocumentState documentState;

    private MutableDocument(DocumentKey key, DocumentType type, SnapshotVersion version, ObjectValue value) {
        this.key = key;
        this.documentType = type;
        this.version = version;
        this.value = value;
        this.documentState = DocumentState.SYNCED;
    }

    /** A document not known to exist or not to exist yet. */
    public static MutableDocument newInvalidDocument(DocumentKey key) {
        return new MutableDocument(key, DocumentType.INVALID, SnapshotVersion.NONE, new ObjectValue());
    }

    public static MutableDocument newFoundDocument(DocumentKey key, SnapshotVersion version, ObjectValue value) {
        return new MutableDocument(key, DocumentType.FOUND_DOCUMENT, version, value);
    }

    public MutableDocument convertToFoundDocument(SnapshotVersion version, ObjectValue value) {
        this.version = version;
        this.documentType = DocumentType.FOUND_DOCUMENT;
        this.value = value;
        this.documentState = DocumentState.SYNCED;
        return this;
    }

    /** Known only to have been written at version by a committed mutation; its contents are not known. */
    public MutableDocument convertToUnknownDocument(SnapshotVersion version) {
        this.version = version;
        this.documentType = DocumentType.UNKNOWN_DOCUMENT;
        this.value = new ObjectValue();
        this.documentState = DocumentState.HAS_COMMITTED_MUTATIONS;
        return this;
    }

    public MutableDocument setHasLocalMutations() {
        this.documentState = DocumentState.HAS_LOCAL_MUTATIONS;
        return this;
    }

    public MutableDocument setHasCommittedMutations() {
        this.documentState = DocumentState.HAS_COMMITTED_MUTATIONS;
        return this;
    }

    public DocumentKey getKey() {
        return key;
    }

    public SnapshotVersion getVersion() {
        return version;
    }

    public ObjectValue getData() {
        return value;
    }

    public Value getField(FieldPath field) {
        return value.get(field);
    }

    public boolean isFoundDocument() {
        return documentType == DocumentType.FOUND_DOCUMENT;
    }

    public boolean isUnknownDocument() {
        return documentType == DocumentType.UNKNOWN_DOCUMENT;
    }

    public boolean hasLocalMutations() {
        return documentState == DocumentState.HAS_LOCAL_MUTATIONS;
    }

    public boolean hasCommittedMutations() {
        return documentState == DocumentState.HAS_COMMITTED_MUTATIONS;
    }

    /**
     * No equals or hashCode here, so documents compare by identity; Firestore's compare key,
     * version, kind, state and data.
     */
    @Override
    public String toString() {
        return "Document{key=" + key + ", version=" + version + ", type=" + documentType + ", state="
            + documentState + ", value=" + value + "}";
    }
}
