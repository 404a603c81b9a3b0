package com.google.firebase.firestore.model;

import com.google.firebase.Timestamp;
import com.google.firestore.v1.Value;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for Firestore's com.google.firebase.firestore.model.ServerTimestamps (Firestore is not served): the
 * placeholder a field shows while a server timestamp is pending.
 */
public final class ServerTimestamps {
    private static final String TYPE_KEY = "__type__";
    private static final String SERVER_TIMESTAMP = "server_timestamp";
    private static final String LOCAL_WRITE_TIME_KEY = "__local_write_time__";
    private static final String PREVIOUS_VALUE_KEY = "__previous_value__";

    /**
     * Firestore's class also has readers for these markers, such as isServerTimestamp; this stub
     * only builds them.
     */
    private ServerTimestamps() {
    }

    /**
     * A map value marking a pending server timestamp, with the local write time and the field's previous value
     * (a pending timestamp's own previous value when the field already held one).
     */
    public static Value valueOf(Timestamp localWriteTime, Value previousValue) {
        if (previousValue != null && Value.of(SERVER_TIMESTAMP).equals(previousValue.getFieldsMap().get(TYPE_KEY))) {
            previousValue = previousValue.getFieldsMap().get(PREVIOUS_VALUE_KEY);
        }
        Map<String, Value> fields = new HashMap<>();
        fields.put(TYPE_KEY, Value.of(SERVER_TIMESTAMP));
        fields.put(LOCAL_WRITE_TIME_KEY, Value.of(localWriteTime));
        if (previousValue != null) {
            fields.put(PREVIOUS_VALUE_KEY, previousValue);
        }
        return Value.ofMap(fields);
    }
}
