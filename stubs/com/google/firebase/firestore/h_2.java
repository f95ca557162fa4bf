// Stand-in for a Cloud Firestore document snapshot.
package com.google.firebase.firestore;

import java.util.HashMap;
import java.util.Map;

public class h_2 {
    private final Map<String, Object> fields;

    h_2(Map<String, Object> fields) {
        this.fields = fields;
    }

    /** Whether the document exists. */
    public boolean a() {
        return fields != null;
    }

    /** A copy of the document's fields, or null when it does not exist. */
    public Map<String, Object> d() {
        return fields == null ? null : new HashMap<>(fields);
    }
}
