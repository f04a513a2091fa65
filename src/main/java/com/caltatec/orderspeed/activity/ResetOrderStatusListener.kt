/*
 * On each query result, deletes every returned document whose integer "sort" field is missing or
 * not 1. It stamps each remaining document's "create_at" with the current time as "yyyy-MM-dd
 * HH:mm:ss" text. Null or empty results are ignored.
 */
package com.caltatec.orderspeed.activity

import com.google.firebase.firestore.EventListener
import com.google.firebase.firestore.FirebaseFirestoreException
import com.google.firebase.firestore.QuerySnapshot
import java.text.SimpleDateFormat
import java.util.Date

internal object ResetOrderStatusListener: EventListener<QuerySnapshot>{
    override fun onEvent(snapshots: QuerySnapshot?, error: FirebaseFirestoreException?) {
        if(snapshots != null && !snapshots.isEmpty){
            for(snapshot in snapshots){
                // Yields null when the document has no "sort" field, which counts as not 1.
                val sort = snapshot.get("sort", Int::class.java)
                if(sort == null || sort != 1){
                    snapshot.reference.delete()
                }else{
                    val simpleDateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
                    snapshot.reference.update("create_at", simpleDateFormat.format(Date()))
                }
            }
        }
    }
}
