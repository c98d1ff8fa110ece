/*
 * Hands out one shared Retrofit API built for Global.SERVER_URL, using Gson for bodies and RxJava
 * 2 Observables for results.
 */
package dk.elvotia.rest;

import dk.elvotia.helper.Global;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Builds the Retrofit client for Global.SERVER_URL, again whenever that setting changes.
 */
public class ApiClient {
    private static ApiInterface api;
    private static String baseUrl;

    public static synchronized ApiInterface getApi() {
        // Rebuilt when SERVER_URL differs from the cached base; subscriptions already made keep
        // the old client. synchronized keeps concurrent callers on one instance.
        if (api == null || !Global.SERVER_URL.equals(baseUrl)) {
            baseUrl = Global.SERVER_URL;
            api = new Retrofit.Builder()
                    .baseUrl(baseUrl)
                    .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                    .addConverterFactory(GsonConverterFactory.create())
                    .build()
                    .create(ApiInterface.class);
        }
        return api;
    }
}
