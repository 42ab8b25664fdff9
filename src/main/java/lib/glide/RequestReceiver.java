package lib.glide;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.data.DataFetcher;
import com.bumptech.glide.load.model.stream.StreamModelLoader;

import java.io.IOException;
import java.io.InputStream;

import okhttp3.Call;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Glide model loader that fetches a url string through an OkHttp call supplied by the app, so
 * images go through the app's client (and whatever that call reports, such as progress).
 */
public class RequestReceiver implements StreamModelLoader<String> {

    /**
     * Makes the (not yet executed) call that fetches url.
     */
    public interface OkRequestOption {
        Call newCall(String url);
    }

    private final OkRequestOption option;

    public RequestReceiver(OkRequestOption option) {
        this.option = option;
    }

    @Override
    public DataFetcher<InputStream> getResourceFetcher(String model, int width, int height) {
        return new OkFetcher(model);
    }

    private class OkFetcher implements DataFetcher<InputStream> {

        private final String url;
        private volatile Call call;
        private ResponseBody body;
        private InputStream stream;

        OkFetcher(String url) {
            this.url = url;
        }

        /**
         * Runs on Glide's worker thread and blocks until the headers arrive.
         */
        @Override
        public InputStream loadData(Priority priority) throws Exception {
            call = option.newCall(url);
            Response response = call.execute();
            body = response.body();
            if (!response.isSuccessful() || body == null) {
                throw new IOException("Request failed with code: " + response.code());
            }
            stream = body.byteStream();
            return stream;
        }

        @Override
        public void cleanup() {
            try {
                if (stream != null) {
                    stream.close();
                }
            } catch (IOException e) {
                // nothing more to release
            }
            if (body != null) {
                body.close();
            }
        }

        @Override
        public String getId() {
            return url;
        }

        @Override
        public void cancel() {
            Call c = call;
            if (c != null) {
                c.cancel();
            }
        }
    }
}
