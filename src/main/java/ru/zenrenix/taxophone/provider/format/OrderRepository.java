/*
 * Keeps server data for the selected program in memory and loads it from the network on request.
 * One lazily created instance owns a ServerDataHolder and takes its BehaviorProcessor once at
 * construction, exposing it through getOrderSubject. loadOrderAsync fetches by id, marks the
 * result network-valid and stores it. Lookups go by Company and return null at each missing step,
 * while the active id comes from AboutApp.
 */
package ru.zenrenix.taxophone.provider.format;

import android.text.TextUtils;

import io.reactivex.Single;
import io.reactivex.processors.BehaviorProcessor;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.provider.account.model.Company;
import ru.zenrenix.taxophone.provider.account.VirtualServicesManager;
import ru.zenrenix.taxophone.provider.log.AppLogger;
import ru.zenrenix.taxophone.provider.serverdata.model.CompanyInfo;
import ru.zenrenix.taxophone.provider.serverdata.model.ServerData;
import ru.zenrenix.taxophone.provider.serverdata.sync.AboutApp;
import ru.zenrenix.taxophone.provider.serverdata.sync.ServerDataHolder;
import ru.zenrenix.taxophone.provider.serverdata.sync.ServerDataLoader;
import ru.zenrenix.taxophone.provider.validation.StatusHolder;
import ru.zenrenix.taxophone.util.PhoneDialer;

public class OrderRepository {

    private static OrderRepository instance;

    private ServerDataHolder storage = new ServerDataHolder();
    private BehaviorProcessor<ServerData> orderSubject = storage.getSubject();

    private OrderRepository() {
    }

    /**
     * Double-checked: the lock is taken only while no instance exists yet.
     */
    public static OrderRepository getInstance() {
        if (instance == null) {
            synchronized (OrderRepository.class) {
                if (instance == null) {
                    instance = new OrderRepository();
                }
            }
        }
        return instance;
    }

    private ServerData saveLoadedOrder(String id, ServerData data) throws Exception {
        // Status is set first, so the object given to saveServerData and setCurrent already
        // carries NETWORK_VALID.
        data.setStatus(StatusHolder.ValidationStatus.NETWORK_VALID);

        ServerDataHolder.saveServerData(data, id);

        storage.setCurrent(data);
        return data;
    }

    public static boolean isMismatched(ServerData serverData, Company selectedProgram) {
        // If serverData is null, the check stops before selectedProgram is read; with non-null
        // serverData, a null selectedProgram throws.
        if (serverData == null || serverData.getTimestamp() != selectedProgram.getTaxiInfoTimestamp()) {
            return true;
        } else {
            return false;
        }
    }

    private static ServerData loadServerData(String uuid) throws Exception {
         return ServerDataLoader.fetchServerData(uuid);
    }

    public Single<ServerData> loadOrderAsync(String uuid) {
        // Logged when the Single is built, not when it runs; fromCallable defers the fetch until
        // subscription, and an exception from fetch or save arrives as onError.
        AppLogger.getInstance().logTaggedMessage(OrderRepository.class, "LOADING", "I started");
        return Single.fromCallable(() -> loadServerData(uuid))
                .map(serverData -> saveLoadedOrder(uuid, serverData));
    }

    public ServerData getOrder(Company selectedProgram) {
        return storage.findServerData(selectedProgram);
    }

    public void setOrderStatus(StatusHolder.ValidationStatus status, Company selectedProgram) {
        ServerData data = getOrder(selectedProgram);
        // With no stored data for the program, there is nothing to update.
        if (data == null) {
            return;
        }
        data.setStatus(status);
        // After the status change, the object is passed to setCurrent again.
        storage.setCurrent(data);
    }

    public String getActiveOrderId() {
        return AboutApp.getAboutApp();
    }

    public String getOrderCrewName(Company company) {
        if (company == null) {
            return null;
        }
        ServerData data = getOrder(company);
        if (data == null) {
            return null;
        }
        CompanyInfo companyInfo = data.getData();
        if (companyInfo == null) {
            return null;
        }
        return companyInfo.getName();
    }

    public boolean hasActiveOrderId() {
        return !TextUtils.isEmpty(AboutApp.getAboutApp());
    }

    public BehaviorProcessor<ServerData> getOrderSubject() {
        return this.orderSubject;
    }

    public String getFirstPhone() {
        String ph;
        Company selectedProgram = VirtualServicesManager.getInstance().getSelectedProgram();
        if (selectedProgram == null) {
            return null;
        }

        // This is the same object as this once created; the selected program decides which data is
        // read.
        ServerData order = OrderRepository.getInstance().getOrder(selectedProgram);
        if (order == null) {
            return null;
        }

        if (order.getData() != null && !TextUtils.isEmpty(order.getData().getPhones())) {
            // Only the first parsed phone is returned; an empty parse result gives null.
            String[] phones = PhoneDialer.parsePhones(order.getData().getPhones());
            if (phones.length > 0) {
                ph = phones[0];
                return ph;
            }
        }
        return null;
    }

    public String getTaxiOfficePhone(){
        return TaxophoneApplication.getAppContext().getString(R.string.taxi_office_phone);
    }

}
