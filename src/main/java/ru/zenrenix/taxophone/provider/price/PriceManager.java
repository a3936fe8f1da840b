package ru.zenrenix.taxophone.provider.price;

import ru.zenrenix.taxophone.provider.clients.ClientRepository;
import ru.zenrenix.taxophone.provider.order.model.ClientInfo;
import ru.zenrenix.taxophone.provider.order_provider.OrderManager;
import ru.zenrenix.taxophone.provider.order_provider.helpers.settings.OrderSettings;
import ru.zenrenix.taxophone.provider.payment.flow.balance.PaymentSelection;

/**
 * Выбор оплаты и цены для создаваемого заказа
 */
public class PriceManager {

    private static PriceManager instance;

    private final PriceState state = new PriceState();

    private PriceManager() {
    }

    public static PriceManager getInstance() {
        if (instance == null) {
            synchronized (PriceManager.class) {
                if (instance == null) {
                    instance = new PriceManager();
                }
            }
        }
        return instance;
    }

    public PriceState getState() {
        return state;
    }

    public void resetPrices() {
        state.setPreorder(false);
        OrderManager.getInstance().setPreliminaryInfo(null);
    }

    public boolean isFinalCostCalculation() {
        return OrderSettings.useCalcOrderCost() && OrderSettings.isEstimateFinal();
    }

    public boolean isCashlessRequired() {
        ClientInfo client = ClientRepository.getInstance().getSelectedClient();
        return client != null && client.isEntity() && client.isUseCashless();
    }

    public static class PriceState {
        private boolean isPreorder;

        public boolean isPreorder() {
            return isPreorder;
        }

        public void setPreorder(boolean isPreorder) {
            this.isPreorder = isPreorder;
        }

        public String getPaymentType() {
            return PaymentSelection.getPaymentType();
        }

        public void setPaymentType(String paymentType) {
            PaymentSelection.setPaymentType(paymentType);
        }

        public String getCardId() {
            return PaymentSelection.getSelectedCardId();
        }

        public void setCardId(String cardId) {
            PaymentSelection.setCardId(cardId);
        }
    }
}
