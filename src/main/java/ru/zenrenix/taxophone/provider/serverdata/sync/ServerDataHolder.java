package ru.zenrenix.taxophone.provider.serverdata.sync;

import io.reactivex.g.a_2;

import ru.zenrenix.taxophone.provider.account.model.Company;
import ru.zenrenix.taxophone.provider.cache4.CacheManager;
import ru.zenrenix.taxophone.provider.serverdata.model.ServerData;

public class ServerDataHolder {

    private a_2<ServerData> subject = a_2.j();
    private ServerData current;

    public ServerDataHolder() {
        this.current = CacheManager.getInstance().getCurrentServerData();

        if (current != null) {
            subject.b_(current);
        }
    }

    public static void saveServerData(ServerData serverData, String key) {
        CacheManager.getInstance().saveTaxiInfo(serverData, key);
    }

    public a_2<ServerData> getSubject() {
        return subject;
    }

    public ServerData findServerData(Company company) {
        return CacheManager.getInstance().getTaxiInfo(company.getKey());
    }

    public void setCurrent(ServerData data) {
        this.current = data;

        if (current != null) {
            subject.b_(current);
        }
    }

}
