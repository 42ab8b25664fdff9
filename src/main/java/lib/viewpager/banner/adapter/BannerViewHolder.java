/*
 * Holds the root view of one banner page, fixed at construction.
 */
package lib.viewpager.banner.adapter;

import android.view.View;

/**
 * 轮播页的ViewHolder: 持有一页的根View
 */
public class BannerViewHolder {
    public final View itemView;

    public BannerViewHolder(View itemView) {
        this.itemView = itemView;
    }
}
