/*
 * Receives results from HttpClientHelper; every method is an empty default, so subclasses override
 * only the events they need.
 */
package lib.okhttp.simple;

public class HttpCallback {

    public void onUploadProgress(long bytesRead, long contentLength, boolean done) {
    }

    public void onDownloadProgress(long bytesRead, long contentLength, boolean done) {
    }

    public void onSuccess(String result) {
    }

    public void onFileSaved(String filepath) {
    }

    public void onFailure(Throwable ex) {
    }
}
