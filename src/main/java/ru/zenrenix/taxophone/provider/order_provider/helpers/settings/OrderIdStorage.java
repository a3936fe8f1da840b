package ru.zenrenix.taxophone.provider.order_provider.helpers.settings;

import android.text.TextUtils;

import java.util.HashSet;
import java.util.Set;

import ru.zenrenix.taxophone.provider.prefs.PreferencesStore;
import ru.zenrenix.taxophone.provider.account.VirtualServicesManager;

public class OrderIdStorage {

    //region Интерфейс
    public static void addUntrackedOrderId(long orderId) {
        // Copies into a new HashSet so the set returned by the store is never changed in place;
        // adding an id that is already present leaves the contents unchanged but still rewrites
        // the set.
        Set<String> orderIds = new HashSet<>(getUntrackedOrderIds());
        orderIds.add(String.valueOf(orderId));

        PreferencesStore.putStringSetPref("untracked_order_ids", orderIds);
    }

    public static Set<String> getUntrackedOrderIds() {
        return PreferencesStore.getStringSetPref("untracked_order_ids");
    }

    /**
     * Removing an id that is not in the set writes the same contents back.
     */
    public static void removeUntrackedOrderId(long orderId) {
        Set<String> orderIds = new HashSet<>(getUntrackedOrderIds());
        orderIds.remove(String.valueOf(orderId));

        PreferencesStore.putStringSetPref("untracked_order_ids", orderIds);
    }

    public static void addCompletionOrderId(long orderId) {
        Set<String> orderIds = new HashSet<>(getCompletionOrderIds());
        orderIds.add(String.valueOf(orderId));

        PreferencesStore.putStringSetPref("need_to_show_completion_order_ids", orderIds);
    }

    public static Set<String> getCompletionOrderIds() {
        return PreferencesStore.getStringSetPref("need_to_show_completion_order_ids");
    }

    public static void removeCompletionOrderId(long orderId) {
        Set<String> orderIds = new HashSet<>(getCompletionOrderIds());
        orderIds.remove(String.valueOf(orderId));

        PreferencesStore.putStringSetPref("need_to_show_completion_order_ids", orderIds);
    }

    /**
     * Returns silently when the id is empty or no program key is selected, so nothing is written
     * in those cases.
     */
    public static void setIAmComing(String orderId) {
        if (TextUtils.isEmpty(orderId)) {
            return;
        }

        if (!initAccountKey()) {
            return;
        }

        // The key joins prefix, order id and program key with no separator, e.g. order "42" under
        // key K gives "i_am_coming_status42K", so the same order under another program has its own
        // flag.
        PreferencesStore.putBooleanPref("i_am_coming_status" + orderId + accountKey, true);
    }

    public static boolean isIAmComing(String orderId) {
        if (TextUtils.isEmpty(orderId)) {
            return false;
        }

        if (!initAccountKey()) {
            return false;
        }

        return PreferencesStore.getBooleanPref("i_am_coming_status" + orderId + accountKey, false);
    }

    public static void clearIAmComing(String orderId) {
        if (TextUtils.isEmpty(orderId)) {
            return;
        }

        if (!initAccountKey()) {
            return;
        }

        PreferencesStore.removePref("i_am_coming_status" + orderId + accountKey);
    }
    //endregion

    //region Utility
    private static String accountKey;

    /**
     * Re-reads the selected program key on every call, so each flag operation uses the program
     * selected at that moment; returns false when the key is empty.
     */
    private static boolean initAccountKey() {
        accountKey = VirtualServicesManager.getInstance().getSelectedProgramKey();

        return !TextUtils.isEmpty(accountKey);
    }
    //endregion
}
