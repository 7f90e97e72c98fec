// Stand-in for the platform's data store: it only holds its configuration.
package com.syratec.core.data;

import com.syratec.core.data.store.connector.AerospikeConnector;

public class IDataStore {
    private AerospikeConnector dataStoreConfiguration;

    public AerospikeConnector getDataStoreConfiguration() {
        return dataStoreConfiguration;
    }

    public void setDataStoreConfiguration(AerospikeConnector dataStoreConfiguration) {
        this.dataStoreConfiguration = dataStoreConfiguration;
    }
}
