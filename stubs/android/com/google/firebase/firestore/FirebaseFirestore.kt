// Stand-in for Cloud Firestore's client (com.google.firebase:firebase-firestore is not served):
// the members the app calls, over an in-memory database on this machine. Its documents start
// empty; set() writes one, as the real client does.
package com.google.firebase.firestore

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

class FirebaseFirestore private constructor() {

    private val documents = mutableMapOf<String, Map<String, Any>>()

    fun collection(collectionPath: String) = CollectionReference(collectionPath)

    inner class CollectionReference(private val path: String) {
        fun document(documentPath: String) = DocumentReference("$path/$documentPath")
    }

    inner class DocumentReference(private val path: String) {
        fun get(): Task<DocumentSnapshot> = Tasks.forResult(DocumentSnapshot(documents[path]))

        fun set(data: Map<String, Any>): Task<Void?> {
            documents[path] = data.toMap()
            return Tasks.forResult(null)
        }
    }

    class DocumentSnapshot(private val data: Map<String, Any>?) {
        fun getLong(field: String): Long? = (data?.get(field) as? Number)?.toLong()
    }

    companion object {
        private val instance = FirebaseFirestore()

        @JvmStatic
        fun getInstance() = instance
    }
}
