/*
 * Wraps one Firestore client, with offline persistence off, and a device id read once when the
 * instance is built. eventListener watches this device's document in collection/docname/devices
 * and turns server-confirmed changes into JavaScript calls through the bridge. When no device
 * document matches, a second listener merges a parent _id and a fresh device record.
 * addOrMergeDocument and updateDocument write field maps and report the outcome to consolePrint.
 * The two listener handles are static, and detachListener removes both. Callers get the instance
 * through init, which applies the settings before any read or write.
 */
package org.apache.cordova.FirestoreRefresh;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;

import com.brisaria.whirlpoolmt.app.ApplicateApp;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.firestore.CollectionReference;
import com.google.firebase.firestore.DocumentChange;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.EventListener;
import com.google.firebase.firestore.FieldPath;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.firestore.FirebaseFirestoreSettings;
import com.google.firebase.firestore.ListenerRegistration;
import com.google.firebase.firestore.QueryDocumentSnapshot;
import com.google.firebase.firestore.QuerySnapshot;
import com.google.firebase.firestore.SetOptions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.cordova.CordovaActivity;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FireStoreDB {
    /**
     * Built lazily by init under the class lock, so concurrent first calls still yield one
     * instance.
     */
    private static FireStoreDB INSTANCE;
    private static Logger logger = LoggerFactory.getLogger(FireStoreDB.class);
    /**
     * Static, so the value the constructor writes is what getIMEI and the listeners of any
     * instance read.
     */
    private static String IMEI = "";
    /**
     * Firestore accepts settings only before the client is first used, which is why init calls
     * disablePersistence straight after construction.
     */
    private FirebaseFirestore db = FirebaseFirestore.getInstance();
    private final ApplicateJSBridge bridge = new ApplicateJSBridge();
    /**
     * Holds the latest listener handle; each eventListener call overwrites it, and detachListener
     * removes whatever it holds.
     */
    private static ListenerRegistration registration;
    private static ListenerRegistration deviceRegistration;
    private TelephonyManager telephonyManager;

    /**
     * Reads the device id only if READ_PHONE_STATE is granted. A failure, such as a null activity
     * or a phone that refuses the IMEI, is logged. Without an IMEI the Android id names the device,
     * as in the device details.
     */
    FireStoreDB() {
        try {
            CordovaActivity cordovaActivity = bridge.getApplicateProjectInstance();
            telephonyManager = (TelephonyManager) cordovaActivity.getSystemService(Context.TELEPHONY_SERVICE);
            if (ActivityCompat.checkSelfPermission(cordovaActivity, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    IMEI = telephonyManager.getImei();  //for oreo
                } else {
                    IMEI = telephonyManager.getDeviceId();
                }
            }

        } catch (Exception e) {
            logger.error("Exception : ", e);
        }
        // Also covers a null returned by getImei or getDeviceId, not only a skipped read.
        if (IMEI == null || IMEI.isEmpty()) {
            IMEI = Settings.Secure.getString(ApplicateApp.getAppContext().getContentResolver(), Settings.Secure.ANDROID_ID);
        }
    }

    public static FireStoreDB init() {
        synchronized (FireStoreDB.class) {
            if (INSTANCE == null) {
                INSTANCE = new FireStoreDB();
                // Runs once, on the fresh instance, before init hands it to any caller.
                INSTANCE.disablePersistence();
            }

            return INSTANCE;
        }
    }

    public FirebaseFirestore getDb() {
        return db;
    }

    public void disablePersistence() {
        FirebaseFirestoreSettings settings = new FirebaseFirestoreSettings.Builder()
                .setPersistenceEnabled(false)
                .build();
        db.setFirestoreSettings(settings);
    }

    public void eventListener(String collection, String docname) {//Event listener is added
        CollectionReference colref = db.collection(collection).document(docname).collection("devices");
        // The query matches only the document whose id is the device id, so each snapshot holds at
        // most one change. Its first snapshot reports an existing document as ADDED.
        registration = colref.whereEqualTo(FieldPath.documentId(), getIMEI()).addSnapshotListener(new EventListener<QuerySnapshot>() {
            @Override
            public void onEvent(@Nullable QuerySnapshot snapshots, @Nullable FirebaseFirestoreException e) {
                // On error the page gets "Cannot listen" through consolePrint, and this event is
                // dropped.
                if (e != null) {
                    bridge.sendToJavascript("FIREBASE_REFRESH", "Cannot listen", "consolePrint");
                    logger.info("cannot listen");
                    return;
                }
                List<DocumentChange> values = snapshots.getDocumentChanges();
                // An empty change list means no device document matched. The code then registers a
                // second listener, kept in deviceRegistration so that detachListener removes it too.
                if (values.size() == 0) {
                    DocumentReference parentDocument = db.collection(collection).document(docname);

                    // Queries devices for a document whose id equals docname. This listener's body
                    // runs on every event it receives, not only the first.
                    deviceRegistration = colref.whereEqualTo(FieldPath.documentId(), docname).addSnapshotListener(new EventListener<QuerySnapshot>() {
                        @Override
                        public void onEvent(@Nullable QuerySnapshot documentSnapshots, @Nullable FirebaseFirestoreException e) {
                            if (e != null) {
                                return;
                            }
                            // With no match, the parent document gets an _id field equal to
                            // docname and is created if absent.
                            if (documentSnapshots.getDocumentChanges().size() == 0) {
                                Map<String, Object> idField = new HashMap<>();

                                idField.put("_id", docname);
                                addOrMergeDocument(parentDocument, idField);
                            }
                            // The record holds the device id, an empty collections list, the phone
                            // time in milliseconds and a servertime of 0.
                            FirestoreAutoRefreshBean bean = new FirestoreAutoRefreshBean();
                            bean.set_id(IMEI);
                            bean.setCollections(new ArrayList<>());
                            bean.setMobiletime(System.currentTimeMillis());
                            bean.setServertime(0l);
                            DocumentReference documentReference = getDocumentReference(collection, docname,
                                    "devices", bean.get_id());
                            // Jackson names the keys from the getters: _id, collections,
                            // mobiletime and servertime. None of them is null, so NON_NULL drops
                            // nothing.
                            Map<String, Object> beanFields = ObjectMapperInstanceProvider.OBJECT_MAPPER.convertValue(bean, Map.class);
                            addOrMergeDocument(documentReference, beanFields);
                        }
                    });

                } else {
                    for (DocumentChange change : values) {
                        QueryDocumentSnapshot document = change.getDocument();

                        // Pending writes mark a change made by this client that the server has not
                        // yet confirmed; only server-confirmed changes reach JavaScript.
                        String source = document != null && document.getMetadata().hasPendingWrites()
                                ? "Local"
                                : "Server";
                        if (source.equals("Server")) {
                            switch (change.getType()) {
                                case ADDED:
                                    // Firestore returns an array field as a List, so collections
                                    // ["orders","items"] is sent as [orders, items].
                                    bridge.sendToJavascript("FIREBASE_REFRESH", document.get("collections").toString(), "triggerAddedRefresh");
                                    break;
                                case MODIFIED:
                                    bridge.sendToJavascript("FIREBASE_REFRESH", document.get("collections").toString(), "triggerRefresh");
                                    logger.info("document is modified");
                                    break;
                                case REMOVED:
                                    // Removal sends fixed text rather than field data.
                                    bridge.sendToJavascript("FIREBASE_REFRESH", "Document removed.", "triggerDocumentRemove");
                                    logger.info("document is removed");
                                    break;
                            }
                        }
                    }
                }
            }
        });
    }

    /**
     * A merge creates the document if it is missing and otherwise replaces only the fields given,
     * leaving the rest. Success and failure are both reported to consolePrint and logged.
     */
    public void addOrMergeDocument(DocumentReference docref, Map<String, Object> data) {
        docref.set(data, SetOptions.merge())
                .addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {
                        bridge.sendToJavascript("FIREBASE_REFRESH", "DocumentSnapshot successfully merged!", "consolePrint");
                        logger.info("DocumentSnapshot successfully written!");
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        bridge.sendToJavascript("FIREBASE_REFRESH", "Error writing document on Firestore : " + e.getMessage(), "consolePrint");
                        logger.warn("Error writing document", e);
                    }
                });
    }

    /**
     * Unlike a merge, update needs an existing document; a missing one ends in the failure
     * listener, which sends the error message to consolePrint.
     */
    public void updateDocument(DocumentReference docref, Map<String, Object> data) {
        docref.update(data)
                .addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {
                        bridge.sendToJavascript("FIREBASE_REFRESH", "DocumentSnapshot successfully updated!", "consolePrint");
                        logger.info("DocumentSnapshot successfully written!");
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        bridge.sendToJavascript("FIREBASE_REFRESH", "Error writing document on Firestore : " + e.getMessage(), "consolePrint");
                        logger.warn("Error writing document", e);
                    }
                });
    }

    /**
     * The handles are not cleared, so they keep pointing at removed listeners until eventListener
     * runs again. Any exception from removal is only logged.
     */
    public void detachListener() {
        try {
            if (registration != null) {
                registration.remove();
            }
            if (deviceRegistration != null) {
                deviceRegistration.remove();
            }
        } catch (Exception e) {
            logger.error("Exception : ", e);
        }
    }

    public DocumentReference getDocumentReference(String tablename, String dbname, String collRef, String docRef) {
        // E.g. ("c", "d", "devices", "42") gives the path c/d/devices/42.
        return db.collection(tablename).document(dbname).collection(collRef).document(docRef);
    }

    public DocumentReference getDocumentReference(String tablename, String dbname) {
        return db.collection(tablename).document(dbname);
    }

    public String getIMEI() {
        return IMEI;
    }
}
