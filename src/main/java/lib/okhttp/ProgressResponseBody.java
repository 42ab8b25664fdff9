/*
 * Wraps a response body so that every read from its source reports the running byte total to an
 * optional listener, together with the delegate's content length. The counting source is created
 * on the first source() call and reused afterwards.
 */
package lib.okhttp;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.ResponseBody;

import okio.Buffer;
import okio.BufferedSource;
import okio.ForwardingSource;
import okio.Okio;
import okio.Source;

public class ProgressResponseBody extends ResponseBody {

    //实际的待包装响应体
    private final ResponseBody delegate;
                     //进度回调接口
    private final ProgressListener listener;
                     //包装完成的BufferedSource
    private BufferedSource bufferedSource;


    /**
     * 构造函数，赋值
     *
     * @param delegate 待包装的响应体
     */
    public ProgressResponseBody(ResponseBody delegate) {
        this.delegate = delegate;
        // Without a listener, reads pass through and are counted but not reported.
        this.listener = null;
    }

    /**
     * 构造函数，赋值
     *
     * @param delegate 待包装的响应体
     * @param listener 进度回调接口
     */
    public ProgressResponseBody(ResponseBody delegate, ProgressListener listener) {
        this.delegate = delegate;
        this.listener = listener;
    }

    /**
     * 重写调用实际的响应体的contentType
     *
     * @return MediaType
     */

    @Override
    public MediaType contentType() {
        return delegate.contentType();
    }

    /**
     * 重写调用实际的响应体的contentLength
     *
     * @return contentLength
     */

    @Override
    public long contentLength() {
        return delegate.contentLength();
    }

    /**
     * 重写进行包装source
     *
     * @return BufferedSource
     */

    @Override
    public BufferedSource source() {
        // Caching gives one counter per body, so later source() calls, for example from string()
        // or byteStream(), continue the same total instead of restarting at zero.
        if (bufferedSource == null) {
            //包装
            bufferedSource = Okio.buffer(countingSource(delegate.source()));
        }
        return bufferedSource;
    }

    /**
     * 读取，回调进度接口
     *
     * @param source Source
     * @return Source
     */
    private Source countingSource(Source source) {
        return new ForwardingSource(source) {
            //当前读取字节数
            long totalBytesRead = 0L;

            @Override
            public long read(Buffer sink, long byteCount) throws IOException {
                long bytesRead = super.read(sink, byteCount);
                //增加当前读取的字节数，如果读取完成了bytesRead会返回-1
                totalBytesRead += bytesRead != -1 ? bytesRead : 0;
                //回调，如果contentLength()不知道长度，会返回-1
                if (listener != null) {
                    // Done is true only on the read that returns -1, not when the total reaches
                    // the length: a 100-byte body read as 60 then 40 reports (60,100,false),
                    // (100,100,false), then (100,100,true).
                    listener.onProgress(totalBytesRead, delegate.contentLength(), bytesRead == -1);
                }
                return bytesRead;
            }
        };
    }
}
