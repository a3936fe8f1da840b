/*
 * Pairs a company-info payload with its timestamp on top of StatusHolder; ServerDataSerializer and
 * ServerDataDeserializer map it to the JSON keys timestamp and data.
 */
package ru.zenrenix.taxophone.provider.serverdata.model;

import ru.zenrenix.taxophone.provider.validation.StatusHolder;

public class ServerData extends StatusHolder {

    private long timestamp;
    private CompanyInfo data;

    public ServerData(long timestamp, CompanyInfo data) {
        this.timestamp = timestamp;
        this.data = data;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public CompanyInfo getData() {
        return data;
    }
}
