package ru.zenrenix.taxophone.api;

import b.aa;
import b.ac;
import b.u;

import java.io.IOException;

import ru.zenrenix.taxophone.provider.log.AppLogger;

public class LoggingInterceptor implements u {

    private String tag;

    public LoggingInterceptor(String tag) {
        this.tag = tag;
    }

    @Override
    public ac intercept(u.a_2 chain) throws IOException {
        aa request = chain.a();
        AppLogger.getInstance().logRequest(chain.a(), tag);

        return chain.a(request);
    }

}
