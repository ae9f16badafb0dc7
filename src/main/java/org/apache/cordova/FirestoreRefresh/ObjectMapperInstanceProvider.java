/*
 * Shares one Jackson ObjectMapper that turns beans into Firestore field maps.
 */
package org.apache.cordova.FirestoreRefresh;

import com.fasterxml.jackson.databind.ObjectMapper;

public interface ObjectMapperInstanceProvider {
    ObjectMapper OBJECT_MAPPER = new ObjectMapper();
}
