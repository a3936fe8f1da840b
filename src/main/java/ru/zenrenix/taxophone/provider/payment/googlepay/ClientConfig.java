package ru.zenrenix.taxophone.provider.payment.googlepay;

public class ClientConfig {

    private final String gateway;
    private final String gatewayMerchantId;
    private final String merchantName;

    public ClientConfig(String gateway, String gatewayMerchantId, String merchantName) {
        this.gateway = gateway;
        this.gatewayMerchantId = gatewayMerchantId;
        this.merchantName = merchantName;
    }

    public String getGateway() {
        return gateway;
    }

    public String getGatewayMerchantId() {
        return gatewayMerchantId;
    }
}
