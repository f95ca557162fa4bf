// Stand-in for Cloud Firestore: one in-memory store of documents by collection and id, living as
// long as the process. Reads and writes complete at once.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;

import java.util.HashMap;
import java.util.Map;

public class FirebaseFirestore {
    private static final FirebaseFirestore INSTANCE = new FirebaseFirestore();
    private final Map<String, Map<String, Map<String, Object>>> collections = new HashMap<>();

    public static FirebaseFirestore getInstance() {
        return INSTANCE;
    }

    /** The collection of the given name. */
    public synchronized Collection collection(String name) {
        return new Collection(collections.computeIfAbsent(name, key -> new HashMap<>()));
    }

    public static class Collection {
        private final Map<String, Map<String, Object>> documents;

        Collection(Map<String, Map<String, Object>> documents) {
            this.documents = documents;
        }

        /** The document of the given id. */
        public Document document(String id) {
            return new Document(documents, id);
        }
    }

    public static class Document {
        private final Map<String, Map<String, Object>> documents;
        private final String id;

        Document(Map<String, Map<String, Object>> documents, String id) {
            this.documents = documents;
            this.id = id;
        }

        /** Reads the document. */
        public Task<DocumentSnapshot> get() {
            synchronized (documents) {
                return Task.forResult(new DocumentSnapshot(documents.get(id)));
            }
        }

        /** Stores the fields as the document. */
        public Task<Void> set(Map<String, Object> fields) {
            synchronized (documents) {
                documents.put(id, new HashMap<>(fields));
            }
            return Task.forResult(null);
        }
    }
}
