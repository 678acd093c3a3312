/*
 * Resolves the server base URL and builds Retrofit clients on it with Gson conversion. getRetrofit
 * caches one shared instance and rebuilds it whenever the resolved URL differs from the one it was
 * built with, so a changed property takes effect on the next call. getRetrofitWithDownloadProgress
 * builds a new instance on every call, with a network interceptor that wraps each response body in
 * a ProgressResponseBody for the given listener.
 */
package com.dalmeria.inevent.helper;

import android.content.Context;

import com.dalmeria.inevent.InEvent;
import com.dalmeria.inevent.R;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Builds the Retrofit instances of the app on the one server setting: the Java system property
 * inevent.server.url, or else the string resource server_url.
 */
public class NetworkHelper {

    public static final String SERVER_URL_PROPERTY = "inevent.server.url";

    private static Retrofit retrofit;
    /**
     * The base URL the cached retrofit was built with, compared on each getRetrofit call.
     */
    private static String retrofitBaseUrl;

    public static String getBaseUrl() {
        String url = System.getProperty(SERVER_URL_PROPERTY);
        // An unset or empty property falls back to the resource. Whichever value is used gets a
        // trailing slash appended if it lacks one.
        if (url == null || url.length() == 0) {
            Context context = InEvent.getContext();
            url = context.getString(R.string.server_url);
        }
        // Retrofit needs a base URL that ends in a slash.
        if (!url.endsWith("/")) {
            url = url + "/";
        }
        return url;
    }

    /**
     * Synchronized so that concurrent callers share one check and one rebuild of the static
     * fields.
     */
    public static synchronized Retrofit getRetrofit() {
        String baseUrl = getBaseUrl();
        if (retrofit == null || !baseUrl.equals(retrofitBaseUrl)) {
            retrofit = new Retrofit.Builder()
                    .baseUrl(baseUrl)
                    .client(new OkHttpClient())
                    .addConverterFactory(GsonConverterFactory.create())
                    .build();
            retrofitBaseUrl = baseUrl;
        }
        return retrofit;
    }

    public static Retrofit getRetrofitWithDownloadProgress(final ProgressResponseBody.ProgressListener listener) {
        OkHttpClient client = new OkHttpClient.Builder()
                .addNetworkInterceptor(new Interceptor() {
                    @Override
                    public Response intercept(Chain chain) throws IOException {
                        // Only the body is replaced; the status and headers of the original
                        // response are kept.
                        Response original = chain.proceed(chain.request());
                        return original.newBuilder()
                                .body(new ProgressResponseBody(original.body(), listener))
                                .build();
                    }
                })
                .build();
        return new Retrofit.Builder()
                .baseUrl(getBaseUrl())
                .client(client)
                .addConverterFactory(GsonConverterFactory.create())
                .build();
    }
}
