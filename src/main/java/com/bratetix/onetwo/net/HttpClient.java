/*
 * Wraps one shared OkHttp client for the app's GET, multipart POST and file-download calls,
 * reporting transfer progress and results through HttpCallback. init builds that client, with
 * timeouts and a cookie jar backed by SharedPreferences, and stores it in a static field; every
 * request method derives from it, so init must run before any call. GET and POST requests carry
 * the headers from addHeaders and, when addCommon is true, the u parameter from addCommonParams;
 * downloads and newCall send the url bare. Asynchronous methods answer on OkHttp's worker threads,
 * while the Sync variants block and return the Response or a result flag.
 */
package com.bratetix.onetwo.net;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.bratetix.onetwo.application.base.App;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import lib.okhttp.ProgressListener;
import lib.okhttp.ProgressRequestBody;
import lib.okhttp.ProgressResponseBody;
import lib.okhttp.cookie.PersistentCookieStore;
import lib.okhttp.simple.HttpCallback;
import lib.okhttp.simple.RequestParam;
import lib.util.DeviceUtil;
import lib.util.VersionUtil;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class HttpClient {

    public static final String TAG = "tag_http";

    /**
     * Returned by getInstance, which replaces it while okHttpClient is still null.
     */
    private static HttpClient instance;
    /**
     * Static, so every instance shares the client built by whichever instance called init; it is
     * null until then.
     */
    private static OkHttpClient okHttpClient;
    /**
     * Store behind the cookie jar installed in init, given the okhttp_cookie SharedPreferences.
     */
    private static PersistentCookieStore cookieJar;
    /**
     * Per instance and filled lazily by addCommonParams; it stays empty until the app config
     * yields a non-empty value.
     */
    private String channelCode;

    /**
     * Each call rebuilds the shared client and cookie store, and the calling instance need not be
     * the one getInstance later returns.
     */
    public void init(Context context) {

        OkHttpClient.Builder builder = new OkHttpClient.Builder();

        //设置超时
        builder.connectTimeout(5000L, TimeUnit.MILLISECONDS);
        builder.readTimeout(15000L, TimeUnit.MILLISECONDS);
        // The 300 s write limit governs sending request bodies, which for multipart file uploads
        // can be large.
        builder.writeTimeout(300000L, TimeUnit.MILLISECONDS);

        cookieJar = new PersistentCookieStore(context.getSharedPreferences("okhttp_cookie", Context.MODE_PRIVATE));

        builder.cookieJar(new CookieJar() {
            @Override
            public void saveFromResponse(HttpUrl url, List<Cookie> cookies) {
                // Each cookie is added on its own, so one that makes the store throw is skipped
                // without losing the rest.
                if (cookies != null && cookies.size() > 0) {
                    for (Cookie cookie : cookies) {
                        try {
                            cookieJar.add(url, cookie);
                        } catch (Exception e) {
                            continue;
                        }
                    }
                }
            }

            @Override
            public List<Cookie> loadForRequest(HttpUrl url) {

                // Cookies for every request come from the same store that saveFromResponse fills.
                return cookieJar.get(url);
            }
        });

        okHttpClient = builder.build();
    }

    /**
     * Until init has set okHttpClient, each call returns a new instance, so a channel code cached
     * on an earlier instance is not reused.
     */
    public static synchronized HttpClient getInstance() {

        if (instance == null || okHttpClient == null) {
            instance = new HttpClient();
        }
        return instance;
    }


    private Request buildRequest(String url, RequestParam params, boolean addCommon) {
        Request.Builder requestBuilder = new Request.Builder();
        addHeaders(requestBuilder);
        // A null params still gets a fresh RequestParam so the common parameters can be added.
        if (params == null) {
            params = new RequestParam();
        }

        if (params != null) {
            addCommonParams(params, addCommon);
            ArrayList<RequestParam.ParamKV> the_params = params.getParams();
            for (RequestParam.ParamKV kv : the_params) {
                url += (kv.getKey() + "=" + encodeParam(kv.getValue()) + "&");
            }
            // Drops the trailing '&' left by the loop; with no params the url is sent unchanged.
            if (the_params.size() != 0) {
                url = url.substring(0, url.length() - 1);
            }

        }
        requestBuilder.get().url(url);
        Log.d(HttpClient.TAG, url);
        return requestBuilder.build();
    }

    /**
     * Encodes as an HTML form value in UTF-8, so a space becomes '+' and '&' becomes %26; a null
     * value is returned as null.
     */
    private static String encodeParam(String value) {
        if (value == null) {
            return null;
        }
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return value;
        }
    }

    /**
     * Writes the response body to filePath, creating missing parent directories and overwriting
     * an existing file; the file stream and the response are closed whatever happens.
     */
    private static void saveBody(Response response, String filePath) throws IOException {
        File file = new File(filePath);
        File dir = file.getParentFile();
        if (!dir.exists()) {
            dir.mkdirs();
        }
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(file.getPath());
            // Copies in 1 KB chunks. For the download methods the body is the ProgressResponseBody
            // installed by their interceptor, so each read here drives the download progress
            // callbacks.
            byte[] buf = new byte[1024];
            int len;
            InputStream is = response.body().byteStream();
            while ((len = is.read(buf)) != -1) {
                fos.write(buf, 0, len);
            }
            fos.flush();
        } finally {
            // Closing the response releases its connection even if writing failed; closeQuietly
            // keeps a close error from replacing that failure.
            closeQuietly(fos);
            response.close();
        }
    }

    /**
     * Null-tolerant close that swallows IOException, for use in finally blocks.
     */
    private static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * Asynchronous GET with the common parameters added.
     */
    public void get(String url, RequestParam params, final HttpCallback callback) {
        getWithCallback(url,params,true,callback);
    }

    /**
     * Sends an asynchronous GET through a client that keeps the base client's settings and cookie
     * jar but adds a progress interceptor for this call only.
     */
    public void getWithCallback(String url, RequestParam params, boolean addCommon, final HttpCallback callback) {
        Interceptor networkInterceptorBase = new Interceptor() {
            @Override
            public Response intercept(Chain chain) throws IOException {
                Response originalResponse = chain.proceed(chain.request());
                // Wrapping the body at the network level reports progress as the body is read,
                // which here happens when onResponse calls string().
                return originalResponse.newBuilder().body(new ProgressResponseBody(originalResponse.body(), new ProgressListener() {
                    @Override
                    public void onProgress(final long bytesRead, final long contentLength, boolean done) {
                        Log.d(HttpClient.TAG, "download--" + bytesRead + "/" + contentLength + "|isdone=" + done);
                        if (callback != null) {
                            callback.onDownloadProgress(bytesRead, contentLength, done);
                        }
                    }
                })).build();
            }
        };
        // newBuilder shares the base client's connection pool, dispatcher and cookie jar with the
        // derived client.
        OkHttpClient client = okHttpClient.newBuilder().addNetworkInterceptor(networkInterceptorBase).build();
        client.newCall(buildRequest(url, params, addCommon)).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.e(HttpClient.TAG, e.toString(), e);
                if (callback != null) {
                    // Connection, timeout and cancellation errors arrive here on an OkHttp worker
                    // thread.
                    callback.onFailure(e);
                }
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The status code is not checked: an error body such as a 404 page reaches
                // onSuccess like a normal one. string() reads the whole body into memory and
                // closes it.
                String body = response.body().string();
                Log.d(HttpClient.TAG, body);
                if (callback != null) {
                    callback.onSuccess(body);
                }
            }
        });
    }


    public Response getSync(String url, RequestParam params, final HttpCallback callback) {
        return getSyncWithFlag(url,params,true,callback);
    }

    /**
     * Blocking GET, so it must not run on Android's main thread. It returns the raw Response,
     * whose body the caller must read and close, or null after logging an IOException. Only the
     * callback's progress method is used; success and failure go through the return value.
     */
    public Response getSyncWithFlag(String url, RequestParam params, boolean addCommon, final HttpCallback callback) {

        Response response = null;
        try {
            Interceptor networkInterceptorBase = new Interceptor() {
                @Override
                public Response intercept(Chain chain) throws IOException {
                    Response originalResponse = chain.proceed(chain.request());
                    return originalResponse.newBuilder().body(new ProgressResponseBody(originalResponse.body(), new ProgressListener() {
                        @Override
                        public void onProgress(final long bytesRead, final long contentLength, boolean done) {
                            Log.d(HttpClient.TAG, "download--" + bytesRead + "/" + contentLength + "|isdone=" + done);
                            if (callback != null) {
                                callback.onDownloadProgress(bytesRead, contentLength, done);
                            }
                        }
                    })).build();
                }
            };
            OkHttpClient client = okHttpClient.newBuilder().addNetworkInterceptor(networkInterceptorBase).build();
            response = client.newCall(buildRequest(url, params, addCommon)).execute();
        } catch (IOException e) {
            Log.e(HttpClient.TAG, e.toString(), e);
        }
        return response;
    }

    /**
     * Builds a POST whose body is wrapped in ProgressRequestBody so listener sees bytes as they
     * are written. Any parameter makes the body multipart/form-data; with none, an empty form body
     * is posted. The request url is never changed.
     */
    private Request buildUploadRequest(String url, RequestParam params, boolean addCommon, final ProgressListener listener) {
        Request.Builder requestBuilder = new Request.Builder();
        addHeaders(requestBuilder);
        if (params == null) {
            params = new RequestParam();
        }
        if (params != null) {
            addCommonParams(params, addCommon);
            ArrayList<RequestParam.ParamKV> the_params = params.getParams();
            String text = url;
            if (the_params.size() > 0) {
                MultipartBody.Builder multipartBody = new MultipartBody.Builder();
                multipartBody.setType(MultipartBody.FORM);

                for (RequestParam.ParamKV kv : the_params) {
                    // Text entries become plain form fields and file entries become file parts
                    // named after the file; entries with any other tag are left out of the body.
                    if (kv.getTag() == RequestParam.ParamKV.TAG_TEXT) {
                        String key = kv.getKey();
                        String value = kv.getValue();
                        multipartBody.addFormDataPart(key, value);
                        text += (key + "=" + value + "&");
                    } else if (kv.getTag() == RequestParam.ParamKV.TAG_FILE) {
                        // A null media type sends the file part without a Content-Type.
                        multipartBody.addFormDataPart(kv.getKey(), kv.getFile().getName(),
                                RequestBody.create(null, kv.getFile()));
                        text += (kv.getKey() + "=" + kv.getFile().getName() + "&");
                    }
                }

                requestBuilder.post(new ProgressRequestBody(multipartBody.build(), listener));
                requestBuilder.url(url);
                // the request goes to the bare url; the fields are only appended for the log
                url = text.substring(0, text.length() - 1);
            } else {
                // With an empty parameter list an empty form body is still attached, so the
                // request keeps the POST method.
                FormBody.Builder formBodyBuilder = new FormBody.Builder();
                requestBuilder.post(new ProgressRequestBody(formBodyBuilder.build(), listener));
                requestBuilder.url(url);
            }
        } else {
            FormBody.Builder formBodyBuilder = new FormBody.Builder();
            requestBuilder.post(new ProgressRequestBody(formBodyBuilder.build(), listener));
            requestBuilder.url(url);
        }

        Log.d(HttpClient.TAG, url);
        return requestBuilder.build();
    }

    public void post(String url, RequestParam params, final HttpCallback callback) {
        postWithCallback(url,params,true,callback);
    }

    /**
     * Asynchronous POST. Unlike the GET path it uses the base client directly, because progress
     * comes from the request body rather than from an interceptor.
     */
    public void postWithCallback(String url, RequestParam params, boolean addCommon,final HttpCallback callback) {
        Request request = buildUploadRequest(url, params, addCommon, new ProgressListener() {
            @Override
            public void onProgress(final long bytesWritten, final long contentLength, boolean done) {
                Log.d(HttpClient.TAG, "upload--" + bytesWritten + "/" + contentLength + "|isdone=" + done);
                if (callback != null) {
                    callback.onUploadProgress(bytesWritten, contentLength, done);
                }
            }
        });
        okHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.e(HttpClient.TAG, e.toString(), e);
                if (callback != null) {
                    callback.onFailure(e);
                }
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // As with GET, the status code is not checked before the body goes to onSuccess.
                String body = response.body().string();
                Log.d(HttpClient.TAG, body);
                if (callback != null) {
                    callback.onSuccess(body);
                }
            }
        });
    }

    public Response postSync(String url, RequestParam params, final HttpCallback callback) {
        return postSyncWithFlag(url,params,true,callback);
    }

    /**
     * Blocking POST returning the Response for the caller to read and close, or null after an
     * IOException; only upload progress reaches the callback.
     */
    public Response postSyncWithFlag(String url, RequestParam params, boolean addCommon ,final HttpCallback callback) {
        Response response=null;
        try {
            Request request = buildUploadRequest(url, params, addCommon, new ProgressListener() {
                @Override
                public void onProgress(final long bytesWritten, final long contentLength, boolean done) {
                    Log.d(HttpClient.TAG, "upload--" + bytesWritten + "/" + contentLength + "|isdone=" + done);
                    if (callback != null) {
                        callback.onUploadProgress(bytesWritten, contentLength, done);
                    }
                }
            });
            response = okHttpClient.newCall(request).execute();
        } catch (IOException e) {
            Log.e(HttpClient.TAG, e.toString(), e);
        }
        return response;
    }

    /**
     * RequestParam whose setAction stores its value under the key action, sent like any other
     * parameter.
     */
    public static class ActionParam extends RequestParam {

        public void setAction(String action) {
            put("action", action);
        }
    }


    /**
     * Downloads url to filePath asynchronously, without app headers or common parameters. Progress
     * fires while saveBody copies the body, and onFileSaved is called only after the file is
     * written and its stream closed.
     */
    public void downloadFile(String url, final String filePath, final HttpCallback callback) {
        Interceptor networkInterceptorBase = new Interceptor() {
            @Override
            public Response intercept(Chain chain) throws IOException {
                Response originalResponse = chain.proceed(chain.request());
                return originalResponse.newBuilder().body(new ProgressResponseBody(originalResponse.body(), new ProgressListener() {
                    @Override
                    public void onProgress(final long bytesRead, final long contentLength, boolean done) {
                        Log.d(HttpClient.TAG, "loadfile--" + bytesRead + "/" + contentLength + "|isdone=" + done);
                        if (callback != null) {
                            callback.onDownloadProgress(bytesRead, contentLength, done);
                        }
                    }
                })).build();
            }
        };
        OkHttpClient client = okHttpClient.newBuilder().addNetworkInterceptor(networkInterceptorBase).build();
        Request.Builder requestBuilder = new Request.Builder();
        requestBuilder.get().url(url);
        Log.d(HttpClient.TAG, url);
        client.newCall(requestBuilder.build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.e(HttpClient.TAG, e.toString(), e);
                if (callback != null) {
                    callback.onFailure(e);
                }
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // A non-2xx status is reported as an IOException whose message carries the code,
                // e.g. "HTTP 404", and nothing is written.
                if (!response.isSuccessful()) {
                    response.close();
                    Log.d(HttpClient.TAG, "load fail");
                    if (callback != null) {
                        callback.onFailure(new IOException("HTTP " + response.code()));
                    }
                    return;
                }
                try {
                    saveBody(response, filePath);
                } catch (IOException e) {
                    Log.e(HttpClient.TAG, e.toString(), e);
                    if (callback != null) {
                        callback.onFailure(e);
                    }
                    return;
                }
                Log.d(HttpClient.TAG, "load done");
                if (callback != null) {
                    callback.onFileSaved(filePath);
                }
            }
        });
    }

    /**
     * Blocking form of downloadFile that returns true only when the file was saved. A non-2xx
     * status returns false without calling onFailure, while network and write errors do call it.
     */
    public boolean downloadFileSync(String url, final String filePath, final HttpCallback callback) {
        boolean result = false;
        Interceptor networkInterceptorBase = new Interceptor() {
            @Override
            public Response intercept(Chain chain) throws IOException {
                Response originalResponse = chain.proceed(chain.request());
                return originalResponse.newBuilder().body(new ProgressResponseBody(originalResponse.body(), new ProgressListener() {
                    @Override
                    public void onProgress(final long bytesRead, final long contentLength, boolean done) {
                        Log.d(HttpClient.TAG, "loadfile--" + bytesRead + "/" + contentLength + "|isdone=" + done);
                        if (callback != null) {
                            callback.onDownloadProgress(bytesRead, contentLength, done);
                        }
                    }
                })).build();
            }
        };
        OkHttpClient client = okHttpClient.newBuilder().addNetworkInterceptor(networkInterceptorBase).build();
        Request.Builder requestBuilder = new Request.Builder();
        requestBuilder.get().url(url);
        Log.d(HttpClient.TAG, url);
        try {
            Response response = client.newCall(requestBuilder.build()).execute();
            if (response.isSuccessful()) {
                saveBody(response, filePath);
                Log.d(HttpClient.TAG, "load done");
                if (callback != null) {
                    callback.onFileSaved(filePath);
                }
                result = true;
            } else {
                response.close();
                Log.d(HttpClient.TAG, "load fail");
            }
        } catch (IOException e) {
            Log.e(HttpClient.TAG, e.toString(), e);
            if (callback != null) {
                callback.onFailure(e);
            }
        }
        return result;

    }


    /**
     * Returns an unstarted Call for a bare GET of url, with no app headers or common parameters;
     * the caller decides whether to execute or enqueue it. ImageLoader's fetchers use it, passing
     * a null callback except in loadWithCallback.
     */
    public Call newCall(String url, final HttpCallback callback) {
        Interceptor networkInterceptorBase = new Interceptor() {
            @Override
            public Response intercept(Chain chain) throws IOException {
                Response originalResponse = chain.proceed(chain.request());
                return originalResponse.newBuilder().body(new ProgressResponseBody(originalResponse.body(), new ProgressListener() {
                    @Override
                    public void onProgress(final long bytesRead, final long contentLength, boolean done) {
                        Log.d(HttpClient.TAG, "load--" + bytesRead + "/" + contentLength + "|isdone=" + done);
                        if (callback != null) {
                            callback.onDownloadProgress(bytesRead, contentLength, done);
                        }
                    }
                })).build();
            }
        };
        OkHttpClient client = okHttpClient.newBuilder().addNetworkInterceptor(networkInterceptorBase).build();
        Request.Builder requestBuilder = new Request.Builder();
        requestBuilder.get().url(url);
        Log.d(HttpClient.TAG, url);
        return client.newCall(requestBuilder.build());
    }

    protected void addCommonParams(RequestParam params, boolean addCommon) {
        //这里传不传公共信息，就是对已经写好的url路径上，拼接还是不拼接而已
        if (addCommon) {
            // The channel code is read from the app config's U once and cached; an empty result is
            // fetched again on the next call.
            if (TextUtils.isEmpty(channelCode)) {
                channelCode = App.getApp().getAppConfig().U;
            }
            // Added under the key u to each request built with addCommon true.
            params.put("u", channelCode);
        }
    }

    /**
     * Applied to GET and POST requests only. Device is "android" followed by the device info;
     * Authorization is the bare token with no scheme prefix and is omitted when App has no user
     * info.
     */
    protected void addHeaders(Request.Builder requestBuilder) {
        requestBuilder.addHeader("Device", "android" + DeviceUtil.getDeviceInfo(App.getApp()));

        if (App.getApp().getUserInfo() != null) {
            requestBuilder.addHeader("Authorization", App.getApp().getUserInfo().token);
        }

        requestBuilder.addHeader("ApkVersion", VersionUtil.getVersionName(App.getApp()));
        requestBuilder.addHeader("Accept", "application/json");

    }

}
