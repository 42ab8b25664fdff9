package lib.okhttp;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import okio.Buffer;
import okio.BufferedSink;
import okio.ForwardingSink;
import okio.Okio;
import okio.Sink;

/**
 * Wraps a request body so that every chunk handed to the network sink reports cumulative upload
 * progress to the listener.
 */
public class ProgressRequestBody extends RequestBody {

    //实际的待包装请求体
    private final RequestBody delegate;
                     //进度回调接口
    private final ProgressListener listener;
                     //包装完成的BufferedSink
    private BufferedSink bufferedSink;

    /**
     * 构造函数，赋值
     *
     * @param delegate 待包装的请求体
     */
    public ProgressRequestBody(RequestBody delegate) {
        this.delegate = delegate;
        // A null listener still counts bytes but reports nothing.
        this.listener = null;
    }

    /**
     * 构造函数，赋值
     *
     * @param delegate 待包装的请求体
     * @param listener 进度回调接口
     */
    public ProgressRequestBody(RequestBody delegate, ProgressListener listener) {
        this.delegate = delegate;
        this.listener = listener;
    }

    /**
     * 重写调用实际的请求体的contentType
     *
     * @return MediaType
     */

    @Override
    public MediaType contentType() {
        return delegate.contentType();
    }

    /**
     * 重写调用实际的请求体的contentLength
     *
     * @return contentLength
     * @throws IOException 异常
     */

    @Override
    public long contentLength() throws IOException {
        return delegate.contentLength();
    }

    /**
     * 重写进行写入
     *
     * @param sink BufferedSink
     * @throws IOException 异常
     */
    @Override
    public void writeTo(BufferedSink sink) throws IOException {
        // Each call wraps the sink it is given, so a second write (a retry, or an interceptor that
        // reads the body first) reaches its own sink and counts from zero.
        //包装
        bufferedSink = Okio.buffer(countingSink(sink));
        //写入
        delegate.writeTo(bufferedSink);
        //必须调用flush，否则最后一部分数据可能不会被写入
        bufferedSink.flush();
    }

    /**
     * 写入，回调进度接口
     *
     * @param sink Sink
     * @return Sink
     */
    private Sink countingSink(Sink sink) {
        // The counters live in this wrapper, so they belong to one writeTo call, not to the body.
        return new ForwardingSink(sink) {
            //当前写入字节数
            long bytesWritten = 0L;
            //总字节长度，避免多次调用contentLength()方法
            long totalLength = 0L;

            @Override
            public void write(Buffer source, long byteCount) throws IOException {
                try {
                    // Progress is counted only after the downstream write returns, so reported
                    // bytes never run ahead of what the sink accepted.
                    super.write(source, byteCount);
                    // A length of 0 is treated as not fetched, so a body whose contentLength is 0
                    // is queried again on every write.
                    if (totalLength == 0) {
                        //获得contentLength的值，后续不再调用
                        totalLength = contentLength();
                    }
                    //增加当前写入的字节数
                    bytesWritten += byteCount;
                    // The done flag is true only when the count exactly matches the length. With
                    // an unknown length of -1 it never becomes true.
                    if (listener != null) {
                        //回调
                        listener.onProgress(bytesWritten, totalLength, bytesWritten == totalLength);
                    }
                }
                catch (IllegalStateException e) {
                    //转为IOException抛出
                    throw new IOException(e.toString());
                }
            }
        };
    }
}
