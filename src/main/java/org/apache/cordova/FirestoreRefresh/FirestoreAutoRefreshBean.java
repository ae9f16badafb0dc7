/*
 * Holds a device record for Firestore: an id, the names of collections and two millisecond times.
 * Jackson turns it into a field map. NON_NULL drops a null _id or collections list, while the two
 * long times are always written, as 0 when unset.
 */
package org.apache.cordova.FirestoreRefresh;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.List;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class FirestoreAutoRefreshBean {
    private String _id;
    private List<String> collections;
    private long mobiletime;
    private long servertime;

    public String get_id() {
        return _id;
    }

    public void set_id(String _id) {
        this._id = _id;
    }

    public List<String> getCollections() {
        return collections;
    }

    public void setCollections(List<String> collections) {
        this.collections = collections;
    }

    public long getMobiletime() {
        return mobiletime;
    }

    public void setMobiletime(long mobiletime) {
        this.mobiletime = mobiletime;
    }

    public long getServertime() {
        return servertime;
    }

    public void setServertime(long servertime) {
        this.servertime = servertime;
    }
}
