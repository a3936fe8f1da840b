/*
 * Keeps the selected ServerData and publishes it through a BehaviorProcessor, which replays the
 * latest value to each new subscriber. Construction seeds it from the cached current taxi info.
 * Saving, and lookup by company key, go straight to CacheManager.
 */
package ru.zenrenix.taxophone.provider.serverdata.sync;

import io.reactivex.processors.BehaviorProcessor;

import ru.zenrenix.taxophone.provider.account.model.Company;
import ru.zenrenix.taxophone.provider.cache4.CacheManager;
import ru.zenrenix.taxophone.provider.serverdata.model.ServerData;

public class ServerDataHolder {

    private BehaviorProcessor<ServerData> subject = BehaviorProcessor.create();
    private ServerData current;

    public ServerDataHolder() {
        this.current = CacheManager.getInstance().getCurrentTaxiInfo();

        if (current != null) {
            subject.onNext(current);
        }
    }

    public static void saveServerData(ServerData serverData, String key) {
        CacheManager.getInstance().saveTaxiInfo(serverData, key);
    }

    public BehaviorProcessor<ServerData> getSubject() {
        return subject;
    }

    public ServerData findServerData(Company company) {
        return CacheManager.getInstance().getTaxiInfo(company.getKey());
    }

    public void setCurrent(ServerData data) {
        this.current = data;

        // RxJava rejects null in onNext, so a null value is stored but not emitted, and
        // subscribers keep the previous one.
        if (current != null) {
            subject.onNext(current);
        }
    }

}
