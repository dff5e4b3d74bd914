/*
 * Builds Retrofit services for the current Constants.baseHostUrl and offers two plain OkHttp
 * calls: rawGet, which reports a status code on the main thread, and downloadFile, which reports
 * progress. Retrofit response bodies pass through ResultConverterFactory, so service methods
 * declare the payload type directly. All of these share one OkHttpClient and one Gson.
 */
package com.up72.childrendub.task;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.up72.childrendub.Constants;
import com.up72.childrendub.UP72Application;
import com.up72.childrendub.manager.UserManager;
import com.up72.childrendub.utils.ProgressResponseBody;

import java.io.IOException;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;
import retrofit2.Converter;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * 网络请求：服务端统一返回 {code, message, data}，code 200 为成功，取出 data；否则抛出 ResultException(message)
 */
public class Task {
    private static final OkHttpClient client = new OkHttpClient();
    private static final Gson gson = new Gson();
    private static Retrofit retrofit;
    private static String host;

    public static synchronized <T> T create(Class<T> service) {
        // Retrofit is rebuilt when the host string changes, so a new Constants.baseHostUrl applies
        // to the next create; services made earlier keep the old base.
        if (retrofit == null || !Constants.baseHostUrl.equals(host)) {
            host = Constants.baseHostUrl;
            // Retrofit asks the response converters in order, and ResultConverterFactory answers
            // for every type, so Gson's factory is used only for request bodies.
            retrofit = new Retrofit.Builder()
                    .baseUrl(host + "/")
                    .client(client)
                    .addConverterFactory(new ResultConverterFactory())
                    .addConverterFactory(GsonConverterFactory.create(gson))
                    .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                    .build();
        }
        return retrofit.create(service);
    }

    /**
     * java and createService are plain aliases of create.
     */
    public static <T> T java(Class<T> service) {
        return create(service);
    }

    public static <T> T createService(Class<T> service) {
        return create(service);
    }

    public interface OnRequestCallback {
        void onSuccess();

        void onError(int code);
    }

    /**
     * 直接请求一个接口地址，结果回到主线程
     */
    public static void rawGet(String url, final OnRequestCallback callback) {
        // A url starting with "http" (https included) is used as given; anything else is appended
        // to the base host.
        Request.Builder builder = new Request.Builder().url(url.startsWith("http") ? url : Constants.baseHostUrl + url);
        if (UserManager.getInstance().isLogin()) {
            builder.header("JEECMS-Auth-Token", UserManager.getInstance().getUserModel().getToken());
        }
        client.newCall(builder.build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                post(callback, -1);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // Non-2xx HTTP statuses are passed on as-is; on 2xx the envelope's code is used.
                // For example, HTTP 200 with {"code":401} gives onError(401), and an unparseable
                // body gives -1.
                int code = response.code();
                try {
                    if (response.isSuccessful()) {
                        code = JsonParser.parseString(response.body().string()).getAsJsonObject().get("code").getAsInt();
                    }
                } catch (Exception e) {
                    code = -1;
                }
                // The body has already been read to a string, and closing the response releases
                // its connection.
                response.close();
                post(callback, code);
            }
        });
    }

    /**
     * Runs the callback on the main thread; only code 200 counts as success.
     */
    private static void post(final OnRequestCallback callback, final int code) {
        UP72Application.application.post(new Runnable() {
            @Override
            public void run() {
                if (code == 200) {
                    callback.onSuccess();
                } else {
                    callback.onError(code);
                }
            }
        });
    }

    /**
     * 下载文件，listener 收到百分比进度，callback 收到结果（都在子线程）
     */
    public static void downloadFile(String url, final ProgressResponseBody.ProgressListener listener, Callback callback) {
        // The network interceptor wraps each response body so the listener sees bytes as the
        // callback reads them; newBuilder reuses the shared client's pool and dispatcher.
        OkHttpClient downloadClient = client.newBuilder().addNetworkInterceptor(chain -> {
            Response response = chain.proceed(chain.request());
            return response.newBuilder().body(new ProgressResponseBody(response.body(), listener)).build();
        }).build();
        downloadClient.newCall(new Request.Builder().url(url).build()).enqueue(callback);
    }

    private static class ResultConverterFactory extends Converter.Factory {
        @Override
        public Converter<ResponseBody, ?> responseBodyConverter(final Type type, Annotation[] annotations, Retrofit retrofit) {
            // For each body: any code other than 200 throws ResultException with the message, or
            // "" when there is none, which surfaces as the call's error. A missing or null data
            // field is parsed from {}. The body is closed in every case.
            return (Converter<ResponseBody, Object>) body -> {
                try {
                    JsonObject result = JsonParser.parseString(body.string()).getAsJsonObject();
                    if (result.get("code").getAsInt() != 200) {
                        throw new ResultException(result.has("message") ? result.get("message").getAsString() : "");
                    }
                    JsonElement data = result.get("data");
                    return gson.fromJson(data == null || data.isJsonNull() ? new JsonObject() : data, type);
                } finally {
                    body.close();
                }
            };
        }
    }
}
