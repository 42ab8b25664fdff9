/*
 * An ImageView that implements the Pullable queries by answering true at both ends, whatever image
 * it holds or however it is scrolled, so it can sit inside a pull layout as content that reports
 * it may be pulled either way.
 */
package lib.pulllayout.extra;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import lib.pulllayout.PullLayout.Pullable;

/**
 * 下拉刷新或者上拉加载的时候，需要实现Pullable接口,指示控件是否已经到达顶部或底部
 * 使用public boolean canPullHead()和public boolean canPullFoot()方法
 */
public class PullableImageView extends ImageView implements Pullable {

    //*************方法*************//
    public PullableImageView(Context context) {
        super(context);
    }

    /**
     * The two-argument form is the one layout inflation calls when the view is declared in XML.
     */
    public PullableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PullableImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    //*************接口方法*************//

    /**
     * 指示控件是否已经到达顶部
     * 不支持的控件一率返回True,表示可以下拉
     */
    @Override
    public boolean canPullHead() {
        return true;
    }

    /**
     * 指示控件是否已经到达底部
     * 一率返回True,表示可以上拉
     */
    @Override
    public boolean canPullFoot() {
        return true;
    }
}
