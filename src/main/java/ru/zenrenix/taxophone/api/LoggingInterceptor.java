/*
 * Logs each outgoing OkHttp request through the shared AppLogger under the tag given at
 * construction, then passes the same request down the chain unchanged; the response is not logged.
 */
package ru.zenrenix.taxophone.api;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

import java.io.IOException;

import ru.zenrenix.taxophone.provider.log.AppLogger;

public class LoggingInterceptor implements Interceptor {

    private String tag;

    public LoggingInterceptor(String tag) {
        this.tag = tag;
    }

    @Override
    public Response intercept(Interceptor.Chain chain) throws IOException {
        Request request = chain.request();
        AppLogger.getInstance().logRequest(chain.request(), tag);

        return chain.proceed(request);
    }

}
