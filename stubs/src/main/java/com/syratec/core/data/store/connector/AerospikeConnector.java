// Stand-in for the platform's Aerospike connector configuration: its near cache settings.
package com.syratec.core.data.store.connector;

public class AerospikeConnector {
    private boolean nearCacheEnabled = true;
    private boolean nearCacheGetOpEnabled = true;
    private Object nearCacheStore = new Object();

    public void setNearCacheEnabled(boolean nearCacheEnabled) {
        this.nearCacheEnabled = nearCacheEnabled;
    }

    public void setNearCacheGetOpEnabled(boolean nearCacheGetOpEnabled) {
        this.nearCacheGetOpEnabled = nearCacheGetOpEnabled;
    }

    public void setNearCacheStore(Object nearCacheStore) {
        this.nearCacheStore = nearCacheStore;
    }
}
