/*
 * A WebView that tells the Pullable caller whether the page is scrolled to its top or bottom,
 * judged from the vertical scroll offset and the scaled content height.
 */
package lib.pulllayout.extra;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;
import lib.pulllayout.PullLayout.Pullable;

/**
 * 下拉刷新或者上拉加载的时候，需要实现Pullable接口
 * <p>
 * 使用public boolean canPullHead()和public boolean canPullFoot()方法
 * <p>
 */
public class PullableWebView extends WebView implements Pullable {
    public PullableWebView(Context context) {
        super(context);
    }

    public PullableWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PullableWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean canPullHead() {
        if (getScrollY() == 0)
            // getScrollY()等于0说明滑到顶部了
            return true;
        else
            return false;
    }

    @Override
    public boolean canPullFoot() {
        // Content height times the scale gives the page's on-screen height. For example, 2000 at
        // scale 1.5 is 3000, so with an 800-pixel view the foot check passes from scrollY 2200.
        if (getScrollY() >= getContentHeight() * getScale() - getMeasuredHeight())// WebView已经滑到底部了
            return true;
        else
            return false;
    }
}
