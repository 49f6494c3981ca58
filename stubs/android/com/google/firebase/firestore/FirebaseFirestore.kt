// Stand-in for Cloud Firestore's client (com.google.firebase:firebase-firestore is not served):
// the members the app calls, over an in-memory database on this machine that starts with the
// documents of firestore.json beside it ("collection/document": fields); set() writes one, as the
// real client does.
package com.google.firebase.firestore

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

class FirebaseFirestore private constructor() {

    private val documents: MutableMap<String, Map<String, Any>> =
        javaClass.getResourceAsStream("/firestore.json")!!.reader().use {
            Gson().fromJson(it, object : TypeToken<MutableMap<String, Map<String, Any>>>() {}.type)
        }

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
