/*
 * Wraps one shared OkHttp client, set up by init with fixed timeouts and a cookie jar backed by a
 * persistent store, and offers GET, multipart POST and file download calls in blocking and
 * enqueued forms. Init must run before any request method, since each of them reads the static
 * client. GET and download calls derive a per-call client whose network interceptor swaps in a
 * ProgressResponseBody, so reading the body reports download progress. POST calls wrap the request
 * body in a ProgressRequestBody for upload progress. Results and errors reach an HttpCallback.
 */
package lib.okhttp.simple;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import lib.okhttp.ProgressListener;
import lib.okhttp.ProgressRequestBody;
import lib.okhttp.ProgressResponseBody;
import lib.okhttp.cookie.PersistentCookieStore;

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

public class HttpClientHelper {
    /**
     * Log tag for every URL, response text, progress line and error this class logs.
     */
    private static final String TAG = "tag_http";

    private static HttpClientHelper instance;
    /**
     * Static, so init on any instance sets the client that every instance and every request method
     * uses.
     */
    private static OkHttpClient client;
    /**
     * Backs the cookie jar; like client, it is set only by init.
     */
    private static PersistentCookieStore cookieStore;

    /**
     * Calling this again builds a new client and cookie store and replaces the shared ones.
     */
    public void init(Context context) {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        // Connect and read give up after 5 s and 15 s, while a write may take up to 5 * 60 * 1000
        // = 300000 ms.
        builder.connectTimeout(5 * 1000, TimeUnit.MILLISECONDS);
        builder.readTimeout(15 * 1000, TimeUnit.MILLISECONDS);
        builder.writeTimeout(5 * 60 * 1000, TimeUnit.MILLISECONDS);

        // The store is backed by the private SharedPreferences file named okhttp_cookie.
        cookieStore = new PersistentCookieStore(context.getSharedPreferences("okhttp_cookie", Context.MODE_PRIVATE));

        builder.cookieJar(new CookieJar() {
            @Override
            public void saveFromResponse(HttpUrl url, List<Cookie> cookies) {
                // A null or empty cookie list from a response stores nothing.
                if (cookies != null && cookies.size() > 0) {
                    for (Cookie item : cookies) {
                        cookieStore.add(url, item);
                    }
                }
            }

            @Override
            public List<Cookie> loadForRequest(HttpUrl url) {
                // Per-call clients made with newBuilder keep this jar, so every request here sends
                // what the store returns for its URL.
                return cookieStore.get(url);
            }
        });
        client = builder.build();
    }

    public static synchronized HttpClientHelper getInstance() {
        // Before init, client is null, so each call returns a fresh instance; after init the same
        // instance is returned.
        if (instance == null || client == null) {
            instance = new HttpClientHelper();
        }
        return instance;
    }

    private Request buildRequest(String url, RequestParam param) {
        Request.Builder builder = new Request.Builder();
        // This hook runs first, and the method and URL set below override whatever it sets for
        // them, so it suits headers.
        onBuildRequest(builder);
        {
            if (param == null) {
                // A null param becomes an empty one, so onPrepareParams always receives an object
                // to which it can add params.
                param = new RequestParam();
            }
            if (param != null) {
                onPrepareParams(param);
                for (RequestParam.ParamKV p : param.getParams()) {
                    url += p.getKey() + "=" + p.getValue() + "&";
                }
                if (param.getParams().size() > 0) {
                    // Drops the last "&"; with no params the url is left untouched.
                    url = url.substring(0, url.length() - 1);
                }
            }

            builder.get().url(url);
            Log.d(TAG, url);
            return builder.build();
        }
    }

    /**
     * Enqueued GET: download progress, the body text and failures reach callback on OkHttp's
     * background thread, not on the caller's thread.
     */
    public void getAsync(String url, RequestParam param, final HttpCallback callback) {

        Interceptor interceptor = new Interceptor() {

            @Override
            public Response intercept(Chain chain) throws IOException {
                Response originalResponse = chain.proceed(chain.request());
                return originalResponse.newBuilder().body(new ProgressResponseBody(originalResponse.body(), new ProgressListener() {
                    @Override
                    public void onProgress(final long bytesRead, final long contentLength, final boolean isdone) {
                        Log.d(TAG, "download--" + bytesRead + "/" + contentLength + "|isdone=" + isdone);
                        if (callback != null) {
                            callback.onDownloadProgress(bytesRead, contentLength, isdone);
                        }
                    }
                })).build();
            }
        };
        // newBuilder shares the connection pool, dispatcher and cookie jar with the shared client,
        // which itself never gets this interceptor.
        OkHttpClient _client = client.newBuilder().addNetworkInterceptor(interceptor).build();

        _client.newCall(buildRequest(url, param)).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.e(TAG, e.toString(), e);
                if (callback != null) {
                    callback.onFailure(e);
                }
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // string() reads the whole body through the counting source, which is when
                // download progress fires, and then closes the body.
                String text = response.body().string();
                Log.d(TAG, text);
                // Every response that arrives, whatever its status code, goes to onSuccess; only
                // transport errors reach onFailure.
                if (callback != null) {
                    callback.onSuccess(text);
                }
            }
        });
    }

    /**
     * Blocking GET; callback gets only download progress, and those calls happen as the caller
     * reads the returned body.
     */
    public Response get(String url, RequestParam param, final HttpCallback callback) {
        Response response = null;
        try {
            Interceptor interceptor = new Interceptor() {

                @Override
                public Response intercept(Chain chain) throws IOException {
                    Response originalResponse = chain.proceed(chain.request());
                    return originalResponse.newBuilder().body(new ProgressResponseBody(originalResponse.body(), new ProgressListener() {
                        @Override
                        public void onProgress(final long bytesRead, final long contentLength, final boolean isdone) {
                            Log.d(TAG, "download--" + bytesRead + "/" + contentLength + "|isdone=" + isdone);
                            if (callback != null) {
                                callback.onDownloadProgress(bytesRead, contentLength, isdone);
                            }
                        }
                    })).build();
                }
            };
            OkHttpClient _client = client.newBuilder().addNetworkInterceptor(interceptor).build();

            // The caller owns this response and must read or close its body.
            response = _client.newCall(buildRequest(url, param)).execute();
        }
        catch (IOException e) {
            Log.e(TAG, e.toString(), e);
        }
        // Null means the call threw an IOException, which is logged but not passed to callback.
        return response;
    }

    /**
     * Always builds a POST to the unchanged url, with a body wrapped in ProgressRequestBody so the
     * listener sees bytes as they are written.
     */
    private Request buildRequestWithProgress(String url, RequestParam param, ProgressListener callback) {
        Request.Builder builder = new Request.Builder();
        onBuildRequest(builder);
        {
            if (param == null) {
                param = new RequestParam();
            }
            // 仅用于日志输出的地址，请求本身使用原始 url
            String logUrl = url;
            if (param != null) {
                onPrepareParams(param);

                ArrayList<RequestParam.ParamKV> params = param.getParams();
                if (params.size() > 0) {
                    // Any param at all makes the body multipart/form-data.
                    MultipartBody.Builder req_builder = new MultipartBody.Builder();
                    req_builder.setType(MultipartBody.FORM);
                    {
                        for (RequestParam.ParamKV p : params) {
                            // Params tagged neither TAG_TEXT nor TAG_FILE are left out of both the
                            // body and the log line.
                            if (p.getTag() == RequestParam.ParamKV.TAG_TEXT) {
                                req_builder.addFormDataPart(p.getKey(), p.getValue());
                                logUrl += p.getKey() + "=" + p.getValue() + "&";
                            }
                            else if (p.getTag() == RequestParam.ParamKV.TAG_FILE) {
                                // A file part carries the file's name as its filename and no
                                // content type, and the file is read when the body is written.
                                req_builder.addFormDataPart(p.getKey(), p.getFile().getName(), RequestBody.create(null, p.getFile()));
                                logUrl += p.getKey() + "=" + p.getFile().getName() + "&";
                            }
                        }
                        MultipartBody requestBody = req_builder.build();

                        builder.post(new ProgressRequestBody(requestBody, callback)).url(url);
                    }
                }
                else {
                    // With no params the POST carries an empty form body.
                    FormBody.Builder req_builder = new FormBody.Builder();
                    FormBody formBody = req_builder.build();
                    builder.post(new ProgressRequestBody(formBody, callback)).url(url);
                }
            }
            else {
                FormBody.Builder req_builder = new FormBody.Builder();
                FormBody formBody = req_builder.build();
                builder.post(new ProgressRequestBody(formBody, callback)).url(url);
            }

            // The logged line is url followed by "key=value&" for each part, file parts shown by
            // filename, with the trailing "&" kept.
            Log.d(TAG, logUrl);
            return builder.build();
        }
    }

    /**
     * Enqueued POST on the shared client: upload progress comes from the request body wrapper, and
     * with no response interceptor there are no download progress calls.
     */
    public void postAsync(String url, RequestParam param, final HttpCallback callback) {

        ProgressListener uploadListener = new ProgressListener() {
            @Override
            public void onProgress(final long bytesWriten, final long contentLength, boolean isDone) {
                Log.d(TAG, "upload--" + bytesWriten + "/" + contentLength + "|isdone=" + isDone);
                if (callback != null) {
                    callback.onUploadProgress(bytesWriten, contentLength, isDone);
                }
            }
        };

        client.newCall(buildRequestWithProgress(url, param, uploadListener)).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.e(TAG, e.toString(), e);
                if (callback != null) {
                    callback.onFailure(e);
                }
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // As in getAsync, any status code reaches onSuccess as text.
                String text = response.body().string();
                Log.d(TAG, text);
                if (callback != null) {
                    callback.onSuccess(text);
                }
            }
        });
    }

    /**
     * Blocking POST that reports upload progress on the calling thread; the caller owns the
     * returned Response.
     */
    public Response post(String url, RequestParam param, final HttpCallback callback) {
        Response response = null;
        try {
            ProgressListener uploadListener = new ProgressListener() {
                @Override
                public void onProgress(final long bytesWriten, final long contentLength, boolean isDone) {
                    Log.d(TAG, "upload--" + bytesWriten + "/" + contentLength + "|isdone=" + isDone);
                    if (callback != null) {
                        callback.onUploadProgress(bytesWriten, contentLength, isDone);
                    }
                }
            };

            response = client.newCall(buildRequestWithProgress(url, param, uploadListener)).execute();
        }
        catch (IOException e) {
            // The exception is logged only; the method returns null and callback.onFailure is not
            // called.
            Log.e(TAG, e.toString(), e);
        }
        return response;
    }

    /**
     * Enqueued GET whose body is saved to filePath; progress, onFileSaved and onFailure arrive on
     * OkHttp's background thread.
     */
    public void downloadAsync(String url, final String filePath, final HttpCallback callback) {

        Interceptor interceptor = new Interceptor() {

            @Override
            public Response intercept(Chain chain) throws IOException {
                Response originalResponse = chain.proceed(chain.request());
                return originalResponse.newBuilder().body(new ProgressResponseBody(originalResponse.body(), new ProgressListener() {
                    @Override
                    public void onProgress(final long bytesRead, final long contentLength, final boolean isdone) {
                        Log.d(TAG, "loadfile--" + bytesRead + "/" + contentLength + "|isdone=" + isdone);
                        if (callback != null) {
                            callback.onDownloadProgress(bytesRead, contentLength, isdone);
                        }
                    }
                })).build();
            }
        };
        OkHttpClient _client = client.newBuilder().addNetworkInterceptor(interceptor).build();

        // Built directly, so onBuildRequest and onPrepareParams do not apply to downloads.
        Request.Builder builder = new Request.Builder();
        builder.get().url(url);
        Log.d(TAG, url);

        _client.newCall(builder.build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.e(TAG, e.toString(), e);
                if (callback != null) {
                    callback.onFailure(e);
                }
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    saveBody(response, filePath);
                }
                catch (IOException e) {
                    Log.e(TAG, e.toString(), e);
                    if (callback != null) {
                        callback.onFailure(e);
                    }
                    // Returning here keeps onFileSaved from firing after a failure, including an
                    // HTTP error status.
                    return;
                }
                Log.d(TAG, "load done");
                if (callback != null) {
                    callback.onFileSaved(filePath);
                }
            }
        });
    }

    /**
     * Writes a successful body to filePath, one byte at a time, creating missing parent
     * directories. Each read goes through the counting source, so progress is reported during the
     * copy. An HTTP error status, or a read or write error, closes the body and the file and throws.
     */
    private static void saveBody(Response response, String filePath) throws IOException {
        // An error status throws before any file is created: a 404 throws IOException "HTTP 404".
        if (!response.isSuccessful()) {
            response.body().close();
            throw new IOException("HTTP " + response.code());
        }
        InputStream is = response.body().byteStream();
        File file = new File(filePath);
        File parent = file.getParentFile();
        if (!parent.exists()) {
            parent.mkdirs();
        }
        FileOutputStream fos = null;
        try {
            // Opening the stream truncates any file already at filePath.
            fos = new FileOutputStream(file.getPath());
            while (true) {
                int c = is.read();
                if (c == -1) break;
                fos.write(c);
            }
            // The file is closed before the body stream, and closing the body stream also closes
            // the response body.
            fos.close();
            is.close();
        }
        catch (IOException e) {
            if (fos != null) {
                try {
                    fos.close();
                }
                catch (IOException ignored) {
                }
            }
            response.body().close();
            throw e;
        }
    }

    /**
     * Blocking download on the calling thread; returns true after onFileSaved and false after
     * onFailure.
     */
    public boolean downloadFile(String url, final String filePath, final HttpCallback callback) {

        Interceptor interceptor = new Interceptor() {

            @Override
            public Response intercept(Chain chain) throws IOException {
                Response originalResponse = chain.proceed(chain.request());
                return originalResponse.newBuilder().body(new ProgressResponseBody(originalResponse.body(), new ProgressListener() {
                    @Override
                    public void onProgress(final long bytesRead, final long contentLength, final boolean isdone) {
                        Log.d(TAG, "loadfile--" + bytesRead + "/" + contentLength + "|isdone=" + isdone);
                        if (callback != null) {
                            callback.onDownloadProgress(bytesRead, contentLength, isdone);
                        }
                    }
                })).build();
            }
        };
        OkHttpClient _client = client.newBuilder().addNetworkInterceptor(interceptor).build();

        Request.Builder builder = new Request.Builder();
        builder.get().url(url);
        Log.d(TAG, url);

        Request request = builder.build();
        try {

            // Execute throws IOException for transport errors and saveBody throws it for HTTP
            // error statuses, so one catch handles both.
            Response response = _client.newCall(request).execute();
            saveBody(response, filePath);
            Log.d(TAG, "load done");
            if (callback != null) {
                callback.onFileSaved(filePath);
            }
            return true;
        }
        catch (IOException e) {
            Log.e(TAG, e.toString(), e);
            if (callback != null) {
                callback.onFailure(e);
            }
            return false;
        }
    }

    /**
     * Returns an unstarted GET Call with download progress; the caller executes or enqueues it and
     * must read and close the body, and the hooks are not applied.
     */
    public Call newCall(String url, final HttpCallback callback) {

        Interceptor interceptor = new Interceptor() {

            @Override
            public Response intercept(Chain chain) throws IOException {
                Response originalResponse = chain.proceed(chain.request());
                return originalResponse.newBuilder().body(new ProgressResponseBody(originalResponse.body(), new ProgressListener() {
                    @Override
                    public void onProgress(final long bytesRead, final long contentLength, final boolean isdone) {
                        Log.d(TAG, "loadfile--" + bytesRead + "/" + contentLength + "|isdone=" + isdone);
                        if (callback != null) {
                            callback.onDownloadProgress(bytesRead, contentLength, isdone);
                        }
                    }
                })).build();
            }
        };
        OkHttpClient _client = client.newBuilder().addNetworkInterceptor(interceptor).build();

        Request.Builder builder = new Request.Builder();
        builder.get().url(url);
        Log.d(TAG, url);

        return _client.newCall(builder.build());
    }

    /**
     * Empty hook called first in buildRequest and buildRequestWithProgress, before the method and
     * URL are set.
     */
    protected void onBuildRequest(Request.Builder builder) {

    }

    /**
     * Empty hook that receives the non-null params before they become the query string or form
     * body, so a subclass can add params to every GET and POST built here.
     */
    protected void onPrepareParams(RequestParam param) {

    }
}
