package ru.zenrenix.taxophone.api.zenrenix.connection;

/**
 * Адрес сервиса: хост и порт
 */
public class ServiceEndpoint {

    private final String host;
    private final String port;

    public ServiceEndpoint(String host, String port) {
        this.host = host;
        this.port = port;
    }

    public String getHost() {
        return host;
    }

    public String getPort() {
        return port;
    }
}
