// Stand-in for a Cloud Firestore document snapshot.
package com.google.firebase.firestore;

import java.util.HashMap;
import java.util.Map;

public class DocumentSnapshot {
    private final Map<String, Object> fields;

    DocumentSnapshot(Map<String, Object> fields) {
        this.fields = fields;
    }

    /** Whether the document exists. */
    public boolean exists() {
        return fields != null;
    }

    /** A copy of the document's fields, or null when it does not exist. */
    public Map<String, Object> getData() {
        return fields == null ? null : new HashMap<>(fields);
    }
}
