package lib.okhttp;

/**
 * Progress of a request or response body, reported by ProgressRequestBody and
 * ProgressResponseBody as the bytes pass through.
 */
public interface ProgressListener {

    /**
     * @param bytes         bytes written or read so far
     * @param contentLength total length, or -1 when unknown
     * @param done          true once the body has been fully written or read
     */
    void onProgress(long bytes, long contentLength, boolean done);
}
