/*
 * Copies a past order's settings back into the shared singletons for the current draft, so the
 * order can be placed again. The tariff is matched against the synced crew type group. Route
 * addresses become the draft's departure and stops, either in their original direction or
 * reversed. Option ids reactivate inactive tariffs, and the fare's payment type is mapped onto
 * PaymentState. The class keeps no state of its own; SelectionManager, OrderManager,
 * AddressRepository, ClientRepository, CrewRepository and SessionManager hold everything it
 * changes, so each result depends on what those already contain.
 */
package ru.zenrenix.taxophone.provider.orders.sync;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import ru.zenrenix.taxophone.provider.clients.ClientRepository;
import ru.zenrenix.taxophone.provider.order.model.ClientInfo;
import ru.zenrenix.taxophone.provider.crew.SelectionManager;
import ru.zenrenix.taxophone.provider.crew.model.CrewType;
import ru.zenrenix.taxophone.provider.crew.model.CrewTypeGroup;
import ru.zenrenix.taxophone.provider.crew.model.DefaultCrewType;
import ru.zenrenix.taxophone.provider.crew2.CrewRepository;
import ru.zenrenix.taxophone.provider.crew2.model.Tariff;
import ru.zenrenix.taxophone.provider.address2.AddressRepository;
import ru.zenrenix.taxophone.provider.order_provider.OrderManager;
import ru.zenrenix.taxophone.provider.order_provider.models.address.AddressBeforeCreating;
import ru.zenrenix.taxophone.provider.order_provider.models.address.OrderAddress;
import ru.zenrenix.taxophone.provider.order_provider.models.order.DraftOrder;
import ru.zenrenix.taxophone.provider.order_provider.models.preliminary_cost_calculating_models.OrderPreliminaryInfo;
import ru.zenrenix.taxophone.provider.order_provider.helpers.settings.OrderSettings;
import ru.zenrenix.taxophone.provider.order.OrderInfo;
import ru.zenrenix.taxophone.provider.price.SessionManager;
import ru.zenrenix.taxophone.provider.payment.model.PaymentState;
import ru.zenrenix.taxophone.provider.payment.model.SavedCard;
import ru.zenrenix.taxophone.view.view.cancel.MarkerKind;

public class OrderSyncHelper {

    /**
     * Возвращает класс с тарифом из заказа
     * @param info заказ
     * @return Тариф заказа
     */
    private CrewType resolveTariff(OrderInfo info) {
        // A DefaultCrewType is returned only by the early exits: when the order has no tariff,
        // when there is no synced group, or when the group is empty.
        CrewType tariffClass = new DefaultCrewType();
        CrewType raw = info.getTariffClass();

        if (raw == null) {
            return tariffClass;
        }

        int typeId = raw.getCrewTypeId();
        ClientInfo selectedClient = ClientRepository.getInstance().getSelectedClient();
        boolean useGroups = selectedClient != null && selectedClient.isUseCrewGroupsFilter();
        // When the client's crew group filter is on, a type matches only if its own id is in this
        // list of ids.
        List<Integer> groups = selectedClient != null ? selectedClient.getCrewGroupsFilter() : new ArrayList<>();

        CrewTypeGroup group = SelectionManager.getInstance().getCurrentSynced();

        List<CrewType> types;

        if (group != null) {
            types = Collections.unmodifiableList(group.getCrewTypes());
        } else {
            return tariffClass;
        }

        if (types.isEmpty()) {
            return tariffClass;
        }

        // Without the filter, the first type with the same id wins. With the filter, the scan goes
        // on, so the last allowed match wins.
        for (CrewType type : types) {
            if (type.getCrewTypeId().equals(typeId)) {
                if (!useGroups) {
                    tariffClass = type;
                    break;
                } else if (groups.contains(typeId)) {
                    tariffClass = type;
                }
            }
        }

        // With no match, the group's first type is used. For example, with group ids [3,5], order
        // id 5 and filter list [3], nothing matches, so type 3 is returned.
        if (tariffClass instanceof DefaultCrewType && !types.isEmpty()) {
            tariffClass = types.get(0);
        }

        return tariffClass;
    }

    public String getPaymentNameByIndex(int index) {
        return SelectionManager.getInstance().getNamesById().get(index);
    }

    public void applyTariffFromOrder(OrderInfo orderInfo) {
        final CrewType tariffClass = resolveTariff(orderInfo);
        SelectionManager.getInstance().setCurrent(tariffClass);
    }

    /**
     * The draft's stop list is always emptied or created first, so stops from an earlier draft
     * never mix with the copied route.
     */
    public void updatePreliminaryRoute(OrderInfo orderInfo, boolean isUpdateDepartureAddress) {
        if (orderInfo == null)
            return;

        OrderManager oM = OrderManager.getInstance();
        DraftOrder draft = oM.getSelection();
        List<AddressBeforeCreating> waypoints = draft.getStops();
        if (null == waypoints) {
            waypoints = new ArrayList<>();
            draft.setStops(waypoints);
        } else
            waypoints.clear();

        // When true, the route keeps its direction: first address to departure, intermediates in
        // order, last address as destination. When false, it is reversed: last to departure,
        // intermediates reversed, first as destination.
        if (isUpdateDepartureAddress) {
            // The preliminary info held by OrderManager is cleared before any address changes.
            OrderManager.getInstance().setPreliminaryInfo((OrderPreliminaryInfo) null);

            OrderAddress orderDepartureAddress = orderInfo.getFirstAddress();
            if (orderDepartureAddress != null && !TextUtils.isEmpty(orderDepartureAddress.getLabel())) {
                // This condition reduces to isCashAllowed() or a valid address, so unrecognized
                // addresses are accepted only when that setting allows them.
                if (isCashAllowed() || (!isCashAllowed() && orderDepartureAddress.isValid())) {
                    oM.setDepartureAddress(new AddressBeforeCreating(orderDepartureAddress));
                    AddressRepository.getInstance().setAddressPanel(MarkerKind.DEPARTURE);
                }
            }

            // Адреса остановок
            List<OrderAddress> addresses = orderInfo.getIntermediateAddresses();
            // Intermediate addresses are copied only when OrderManager reports the order as
            // cancellable.
            if (OrderManager.getInstance().isOrderCancellable() && !addresses.isEmpty()) {

                for (OrderAddress address : addresses) {
                    if (address != null && !TextUtils.isEmpty(address.getLabel())) {
                        // isCashlessAvailable reads the required or the optional address setting,
                        // depending on whether a route is required.
                        if (isCashlessAvailable() || (!isCashlessAvailable() && address.isValid())) {
                            waypoints.add(new AddressBeforeCreating(address));
                        }
                    }
                }
            }

            OrderAddress orderArrivalAddress = orderInfo.getLastAddress();
            // The destination is added only when OrderManager reports commission as enabled.
            if (OrderManager.getInstance().isCommissionEnabled()) {
                if (orderArrivalAddress != null && !TextUtils.isEmpty(orderArrivalAddress.getLabel())) {
                    if (isCashlessAvailable() || (!isCashlessAvailable() && orderArrivalAddress.isValid())) {
                        // cleanAddress changes the order's own address object before it is copied.
                        orderArrivalAddress.cleanAddress();
                        AddressBeforeCreating addressBeforeCreating = new AddressBeforeCreating(orderArrivalAddress);
                        // With no intermediates, the destination goes through draft.addStop.
                        // Otherwise it is appended after the stops already in the list.
                        if (addresses.isEmpty())
                            draft.addStop(addressBeforeCreating);
                        else
                            waypoints.add(addressBeforeCreating);
                    }
                }
            }

        } else {
            OrderManager.getInstance().setPreliminaryInfo((OrderPreliminaryInfo) null);

            OrderAddress orderDepartureAddress = orderInfo.getLastAddress();
            if (orderDepartureAddress != null && !TextUtils.isEmpty(orderDepartureAddress.getLabel())) {
                if (isCashAllowed() || (!isCashAllowed() && orderDepartureAddress.isValid())) {
                    // Here the last address becomes the departure, and it is cleaned in place
                    // first.
                    orderDepartureAddress.cleanAddress();
                    oM.setDepartureAddress(new AddressBeforeCreating(orderDepartureAddress));
                    AddressRepository.getInstance().setAddressPanel(MarkerKind.DEPARTURE);
                }
            }

            // Адреса остановок
            List<OrderAddress> addresses = new ArrayList<>(
                    orderInfo.getIntermediateAddresses()
            );
            if (OrderManager.getInstance().isOrderCancellable() && !addresses.isEmpty()) {
                Collections.reverse(addresses);

                for (OrderAddress address : addresses) {
                    if (address != null && !TextUtils.isEmpty(address.getLabel())) {
                        if (isCashlessAvailable() || (!isCashlessAvailable() && address.isValid())) {
                            waypoints.add(new AddressBeforeCreating(address));
                        }
                    }
                }
            }

            OrderAddress orderArrivalAddress = orderInfo.getFirstAddress();
            if (OrderManager.getInstance().isCommissionEnabled()) {
                // In the reversed direction, the first address must be valid whatever the settings
                // allow.
                if (orderArrivalAddress != null && !TextUtils.isEmpty(orderArrivalAddress.getLabel())
                        && orderArrivalAddress.isValid()) {
                    if (isCashlessAvailable() || (!isCashlessAvailable() && orderArrivalAddress.isValid())) {
                        final AddressBeforeCreating addressBeforeCreating = new AddressBeforeCreating(orderArrivalAddress);
                        // Only the copy loses its entrance; the order's first address keeps it.
                        addressBeforeCreating.setEntrance(null);
                        if (addresses.isEmpty())
                            draft.addStop(addressBeforeCreating);
                        else
                            waypoints.add(addressBeforeCreating);
                    }
                }
            }
        }
    }

    /**
     * This reads the required-address setting directly and ignores whether a route is required.
     */
    public boolean isCashAllowed() {
        return OrderSettings.allowUnrecognizedRequiredAddresses();
    }

    /**
     * Selects in ClientRepository the client that findPaymentInfo resolves. When none is found,
     * the current selection stays.
     */
    public void removePaymentInfo(OrderInfo orderInfo) {
        ClientInfo info = findPaymentInfo(orderInfo);
        if (info != null)
            ClientRepository.getInstance().selectClient(info);
    }

    public boolean isCashlessAvailable() {
        return OrderManager.getInstance().isRouteRequired() ? OrderSettings.allowUnrecognizedRequiredAddresses() : OrderSettings.allowUnrecognizedOptionalAddresses();
    }

    public ClientInfo findPaymentInfo(OrderInfo orderInfo) {
        if (null != orderInfo) {
            int additionalPropertiesInt = orderInfo.getDetails().getClientId();

            // A client id of 0 means no client, and the method returns null.
            if (additionalPropertiesInt != 0)
                return ClientRepository.getInstance().findClientById(additionalPropertiesInt);
        }
        return null;
    }

    /**
     * Reactivates each inactive tariff of the resolved crew type whose id is among the order's
     * option ids. Car-search-acceleration tariffs are skipped.
     */
    public void markServicesSelected(OrderInfo orderInfo) {
        final List<Integer> optionIds = orderInfo.getOptionIds();
        final CrewType crewType = resolveTariff(orderInfo);

        final List<Tariff> inactiveCrews = CrewRepository.getInstance().getInactiveCrew(crewType);

        if (optionIds != null && inactiveCrews != null) {
            if (!optionIds.isEmpty()) {
                CrewRepository instance = CrewRepository.getInstance();

                for (Tariff tariff : inactiveCrews) {
                    if (tariff != null && !tariff.isCarSearchAcceleration()) {
                        // The cast makes contains look up an Integer, which matches the element
                        // type of the option id list.
                        if (optionIds.contains((int) tariff.getId())) {
                            instance.setCrewActive(tariff, true);
                        }
                    }
                }
            }
        }
    }

    public void refreshMeterState(OrderInfo orderInfo) {
        SessionManager mgr = SessionManager.getInstance();
        PaymentState state = mgr.getState();
        // The wallet counts as used only when the order's wallet amount is above zero.
        boolean selectedWallet = orderInfo.getFare().getWalletAmount() > 0.0;

        boolean isFormVisible = mgr.isCalcEnabled();

        // This toggles rather than sets, so the wallet flag flips whenever the calculator is
        // enabled and the order used the wallet.
        if (selectedWallet && isFormVisible)
            state.toggleWalletEnabled();
    }

    public void applyPaymentType(OrderInfo orderInfo) {
        if (orderInfo == null)
            return;

        if (orderInfo.getFare() == null)
            return;

        SessionManager mgr = SessionManager.getInstance();
        PaymentState state = mgr.getState();
        boolean isEntityDriver = SessionManager.getInstance().isEntityDriver();
        // Each case either returns early and leaves the state as it was, or breaks to selectCash
        // at the end.
        switch (orderInfo.getFare().getPaymentType()) {
            case "cashless":
            case "cashless_n_cash": {
                // Cashless is chosen only with a positive rating value; otherwise the break falls
                // through to cash.
                if (mgr.getRatingValue() > 0.0) {
                    state.selectCashless();
                    return;
                }
                break;
            }
            // Entity drivers keep their current payment state for card orders.
            case "card": {
                if (isEntityDriver)
                    return;

                String selectedCardId = orderInfo.getFare().getCardId();
                SavedCard selectedCard = null;
                List<SavedCard> orders = mgr.getOrders();

                // The card the order used is preferred. If it is not saved, the first saved card
                // is used. If there are no saved cards, the code falls through to cash.
                for (SavedCard savedCard : orders) {
                    if (savedCard.getCardId().equals(selectedCardId)) {
                        selectedCard = savedCard;
                        break;
                    }
                }

                if (null == selectedCard && !orders.isEmpty())
                    selectedCard = orders.get(0);

                if (null != selectedCard) {
                    state.setCardId(selectedCard.getCardId());
                    return;
                }
                break;
            }
            case "cash":
                if (isEntityDriver)
                    return;
                break;
            // An unknown payment type leaves the state unchanged.
            default:
                return;
        }
        // Reached for cash with a non-entity driver, for cashless with a rating of zero or less,
        // and for a card order when no cards are saved.
        state.selectCash();
    }
}
