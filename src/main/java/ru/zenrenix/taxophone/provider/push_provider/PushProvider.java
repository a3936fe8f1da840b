/*
 * Holds the last received push message, its payload map from setData and its type from
 * setMessageType. Both must be set before the query and handle methods are called, because those
 * methods read these fields. Showing messages goes to PushNotifier, and token upload goes to
 * FcmRegistrar. The class is a lazily created singleton behind double-checked locking.
 */
package ru.zenrenix.taxophone.provider.push_provider;

import android.text.TextUtils;

import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

import ru.zenrenix.taxophone.provider.account.VirtualServicesManager;
import ru.zenrenix.taxophone.provider.messages.MessageRepository;
import ru.zenrenix.taxophone.provider.news2.NewsItem;
import ru.zenrenix.taxophone.provider.push_provider.internal.PushOrderChecker;
import ru.zenrenix.taxophone.provider.push_provider.internal.PushPreferences;
import ru.zenrenix.taxophone.provider.push_provider.internal.fcm.FcmRegistrar;
import ru.zenrenix.taxophone.provider.push_provider.internal.notification.PushNotifier;
import ru.zenrenix.taxophone.provider.session.SessionManager;

/**
 * Текущий класс взаимодействует с Push провайдерами:
 * * FcmRegistrar -  регистрация Firebase Cloud Messaging
 * * PushNotifier - обработка принятых сообщений и нотификации
 */

public class PushProvider {

    private FcmRegistrar fcmHandler;
    private PushNotifier internalHandler;
    /**
     * Holds the last push payload and is null until setData is called. Most readers treat null as
     * missing, and isOrderOwnedByUser is reached only after a non-null bundle id.
     */
    private Map<String, String> data;
    /**
     * Set by callers through setAuthorized, and cleared as a side effect of isVtmKeyChanged when
     * the key has not changed.
     */
    private boolean authorized;

    private String messageType;

    private static PushProvider instance;

    private PushProvider() {
        fcmHandler = new FcmRegistrar();
        internalHandler = new PushNotifier();
    }

    public static PushProvider getInstance() {
        if (instance == null) {
            synchronized (PushProvider.class) {
                if (instance == null) {
                    instance = new PushProvider();
                }
            }
        }

        return instance;
    }

    /**
     * A bundle message has a bundle id other than "0" and an order that PushOrderChecker does not
     * match to this user. A null map or bundle id, or a bundle id of "0", gives false before
     * PushOrderChecker is called.
     */
    private boolean isOrderStateMessage() {
        String orderBundleId = data != null ? data.get("order_bundle_id") : null;

        return orderBundleId != null && !orderBundleId.equals("0") && !isOrderOwnedByUser();
    }

    private boolean isFinishedState() {
        if (data == null) {
            return false;
        }
        String orderState = data.get("state");

        return orderState != null && orderState.equals("finished");
    }

    private boolean isOrderOwnedByUser() {
        return PushOrderChecker.matchesOrder(data.get("order_bundle_id"), data.get("order_id"));
    }

    public void onMessageReceived(RemoteMessage messageData) {
        internalHandler.show(messageData);
    }

    public void setMessageType(final String type) {
        messageType = type;
    }

    public void saveData(String title, String text) {
        internalHandler.showMessage(title, text);
    }

    public void setData(Map<String, String> pushData) {
        data = pushData;
    }

    public void setAuthorized(final boolean authorized) {
        this.authorized = authorized;
    }

    public void subscribe() {
        fcmHandler.uploadToken();
    }

    public void setPushAvailable(boolean ok) {
        PushPreferences.setPushAvailable(ok);
    }

    public void clearInternal() {
        internalHandler.cancelAll();
    }

    /**
     * True only for orderState or client_order_message types that carry an order_id, have a state
     * other than "finished" and are not bundle messages. For example, orderState with order_id "5"
     * and state "finished" gives false.
     */
    public boolean isOrderMessage() {
        boolean orderStateOrNewsMessage = "orderState".equals(messageType) || "client_order_message".equals(messageType);
        if (!orderStateOrNewsMessage) {
            return false;
        }
        String orderId = data != null ? data.get("order_id") : null;

        return orderId != null && !isFinishedState() && !isOrderStateMessage();
    }

    /**
     * Covers the bundle case that isOrderMessage leaves out, and only for the orderState type.
     */
    public boolean isActiveOrder() {
        return "orderState".equals(messageType) && isOrderStateMessage();
    }

    /**
     * Gives the order id only for the two order message types and null otherwise, even when
     * order_id is present.
     */
    public String getOrderId() {
        return "orderState".equals(messageType) || "client_order_message".equals(messageType)
                ? data != null ? data.get("order_id") : null
                : null;
    }

    public String getOrderBundleId() {
        return "orderState".equals(messageType) ? data != null ? data.get("order_bundle_id") : null : null;
    }

    /**
     * Reports whether the push names a program key other than the selected one. An unchanged,
     * empty or missing key clears the authorized flag. For example, vtm_key "a" with "a" selected
     * gives false and resets authorized.
     */
    public boolean isVtmKeyChanged() {
        String vtmKey = data != null ? data.get("vtm_key") : null;
        String selectedProgram = VirtualServicesManager.getInstance().getSelectedProgramKey();

        boolean isChanged = !TextUtils.isEmpty(vtmKey) && !vtmKey.equals(selectedProgram);
        if (!isChanged) {
            setAuthorized(false);
        }

        return isChanged;
    }

    public String getVtmKey() {
        return data != null ? data.get("vtm_key") : null;
    }

    public boolean isAuthorized() {
        return authorized;
    }

    public boolean isNeedAuth() {
        return "needAuth".equals(messageType);
    }

    /**
     * For a referral message, the code is stored as the session token and the session is marked
     * authorized. Returns true only when the type matches and referral_code is present.
     */
    public boolean handleReferralCode() {
        boolean isHandled = false;

        if ("referralCode".equals(messageType)) {
            String token = data != null ? data.get("referral_code") : null;
            if (token != null) {
                SessionManager.getInstance().saveToken(token);
                SessionManager.getInstance().setAuthorized(true);
            }
            isHandled = token != null;
        }

        return isHandled;
    }

    /**
     * For a client_news message, the parsed item is saved and its id and link are set as the
     * repository's current order. Returns true only when parsing produced an item.
     */
    public boolean handleClientNews() {
        boolean isHandled = false;

        if ("client_news".equals(messageType)) {
            NewsItem newsItem = data != null ? MessageRepository.getInstance().parseMessage(data) : null;
            if (newsItem != null) {
                MessageRepository.getInstance().saveMessage(newsItem);
                MessageRepository.getInstance().setCurrentOrder(newsItem.getNewsId(), newsItem.getLink());
            }
            isHandled = newsItem != null;
        }

        return isHandled;
    }

    public boolean isPushAvailable() {
        return PushPreferences.isPushAvailable();
    }

    /**
     * Checks only the type: a networkState message counts as an HTTP push.
     */
    public boolean isHttpPush() {
        return "networkState".equals(messageType);
    }
}
