/*
 * Rewrites only the host and port of each request, choosing them from the last path segment, which
 * is the API method name; scheme, path and query stay unchanged. Address searches go to the
 * session's proxy when the driver session enables it. Listed methods go to either the main service
 * or the client service, both built lazily from string resources and cached. Unknown names log an
 * error and fall back to the main service. buildBaseUrl forms a URL on the main service endpoint.
 */
package ru.zenrenix.taxophone.api.zenrenix.interceptors;

import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.util.List;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.api.zenrenix.connection.ServiceEndpoint;
import ru.zenrenix.taxophone.provider.address3.DriverSession;

/**
 * Переключает адрес на который происходит отправка запроса в зависимости от типа запроса.
 */
public class ProxyUrlSelectionInterceptor implements Interceptor {

    private ServiceEndpoint selectEndpoint(String endpoint) {
        final ServiceEndpoint preferEndpoint = endpointForMethod(endpoint);

        return preferEndpoint;
    }

    /**
     * The proxy address is "host" or "host:port", and a missing port defaults to 443. For example,
     * "gw" gives gw:443 and "gw:8443" gives gw:8443.
     */
    private ServiceEndpoint getProxyEndpoint() {
        String[] proxyAddress = DriverSession.getInstance().getProxyAddress().split(":");
        if (proxyAddress.length == 1) {
            String address = proxyAddress[0];
            String httpsPort = "443";
            return new ServiceEndpoint(address, httpsPort);
        }

        return new ServiceEndpoint(proxyAddress[0], proxyAddress[1]);

    }

    /**
     * A method name missing from both lists falls to default, so this switch must be extended when
     * a new API method is added.
     */
    private ServiceEndpoint endpointForMethod(String endpoint) {
        switch (endpoint) {
            case "fast_auth":
            case "check_auth":
            case "start_auth":
            case "finish_auth":
            case "get_car_photo":
            case "create_order":
            case "cancel_order":
            case "set_crew":
            case "calc_order_cost":
            case "get_order_state":
            case "feed_back":
            case "get_optimal_crews":
            case "get_crews_coords":
            case "set_order_payment_details":
            case "get_news":
            case "get_news_version":
            case "check_code":
            case "options":
            case "client_is_coming":
            case "connect_client_and_driver":
            case "update_order":
            case "get_driver_photo":
            case "get_order_cancel_reasons":
            case "get_orders_history":
            case "delete_order_from_history":
            case "get_crews_tracks":
            case "get_order_bundle_types":
            case "find_vehicles_for_order_bundle":
            case "create_order_bundle":
            case "get_order_bundles":
            case "get_orders_by_bundle":
            case "cancel_order_bundle":
            case "get_order_bundles_history":
            case "get_fact_order_route":
            case "get_road_event_types":
            case "get_road_events":
            case "create_road_event":
                return getServiceEndpoint();


            case "get_my_orders":
            case "get_server_time":
            case "get_crew_groups":
            case "get_requirements":
            case "get_options":
            case "get_taxi_info":
            case "get_client_info":
            case "get_group":
                // These lookup methods are sent to the separate client service address and port
                // instead of the main service.
                return getClientServiceEndpoint();

            default:
                // Unknown names are not rejected: they are logged and still sent to the main
                // service.
                Log.e("ProxyUrlSelectionInterc", String.format("Need to define URL for endpoint: %s", endpoint));
                return getServiceEndpoint();
        }
    }

    /**
     * Built from resources on first use and then reused, so later changes to the resources are not
     * picked up.
     */
    private ServiceEndpoint serviceEndpoint;

    private ServiceEndpoint getServiceEndpoint() {
        if (serviceEndpoint == null) {
            Context context = TaxophoneApplication.getContext();
            serviceEndpoint =  new ServiceEndpoint(
                    context.getString(R.string.service_address),
                    context.getString(R.string.service_port)
            );
        }

        return serviceEndpoint;
    }

    private ServiceEndpoint clientEndpoint;

    private ServiceEndpoint getClientServiceEndpoint() {
        if (clientEndpoint == null) {
            Context context = TaxophoneApplication.getContext();
            clientEndpoint = new ServiceEndpoint(
                    context.getString(R.string.client_service_address),
                    context.getString(R.string.client_service_port)
            );
        }

        return clientEndpoint;
    }

    /**
     * Формирование базового URL сервиса из строковых ресурсов
     */
    public String buildBaseUrl() {
        final String apiVersion = TaxophoneApplication.getContext().getString(R.string.api_version);

        return String.format("https://%1$s:%2$s/taxi_caller_api/%3$s/", getServiceEndpoint().getHost(), getServiceEndpoint().getPort(), apiVersion);
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request originalRequest = chain.request();

        // For .../taxi_caller_api/1.0/get_news, the last segment is "get_news". A URL ending in
        // "/" has an empty last segment, which reaches the default branch.
        List<String> pathSegments = chain.request().url().pathSegments();
        String endpoint = pathSegments.get(pathSegments.size() - 1);

        ServiceEndpoint preferEndpoint = null;

        // Only these two address searches can use the proxy, and only while the session enables
        // it. Otherwise they go through selectEndpoint, which does not list them, so they log an
        // error and use the main service.
        if ((endpoint.equals("get_addresses_in_radius") || endpoint.equals("get_addresses_like"))
                && DriverSession.getInstance().isProxyEnabled()) {
            preferEndpoint = getProxyEndpoint();
        } else {
             preferEndpoint = selectEndpoint(endpoint);
        }

        // Integer.parseInt throws NumberFormatException for a non-numeric port, such as one from a
        // malformed proxy string. port() throws for values outside 1–65535. Either exception
        // leaves intercept.
        HttpUrl updatedUrl = originalRequest.url().newBuilder()
                .host(preferEndpoint.getHost())
                .port(Integer.parseInt(preferEndpoint.getPort()))
                .build();

        Object tag = originalRequest.tag();

        // If the tag is the original request itself, it is dropped so the rebuilt request does not
        // carry the old request as its tag.
        if (tag != null && tag.equals(originalRequest)) {
            tag = null;
        }

        Request requestWithEndpoint = originalRequest.newBuilder()
                .url(updatedUrl)
                .tag(tag)
                .build();

        // Later interceptors and the network see the rewritten host and port.
        return chain.proceed(requestWithEndpoint);
    }
}
