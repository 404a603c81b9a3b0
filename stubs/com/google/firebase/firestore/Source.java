// Stand-in for Firestore's Source, in memory: where a read is served from.
package com.google.firebase.firestore;

/**
 * Lacks DEFAULT, CACHE.
 */
public enum Source { SERVER }
