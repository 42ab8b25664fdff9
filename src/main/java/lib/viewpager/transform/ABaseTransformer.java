/*
 * Turns the ViewPager transform callback into onTransform, which subclasses implement to set a
 * page's properties from its offset.
 */
package lib.viewpager.transform;

import android.support.v4.view.ViewPager;
import android.view.View;

/**
 * 翻页效果基类: 子类在onTransform中按页面位置设置缩放、平移等属性
 */
public abstract class ABaseTransformer implements ViewPager.PageTransformer {

    @Override
    public void transformPage(View page, float position) {
        onTransform(page, position);
    }

    /**
     * @param position 页面相对当前页的位置: 0为当前页, -1为左边一页, 1为右边一页
     */
    protected abstract void onTransform(View page, float position);
}
