/*
 * Vertical index bar that draws a list of letters centred in equal rows and tracks which row is
 * touched. setLetters replaces the letters, and itemHeight and top give the row geometry shared by
 * drawing and hit-testing. Touch events move the chosen index, which onDraw shows in the chosen
 * colour and size, while the touch background is swapped in between down and up.
 */
package lib.recyclerview.quickguide;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import lib.recyclerview.R;

/**
 * 快速索引侧边栏: 竖排绘制字母, 触摸时显示背景色并放大所选字母
 */
public class QuickSideBarView extends View {

    private List<String> mLetters = new ArrayList<>();
    /**
     * Index of the touched letter, or -1 when none is chosen.
     */
    private int mChoose = -1;
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int mTextColor;
    private int mTextColorChoose;
    /**
     * 触摸时的背景色, 松手后恢复原背景
     */
    private int mBackgroundColor;
    /**
     * Background in place before the touch, put back on up or cancel.
     */
    private Drawable mNormalBackground;
    private float mTextSize;
    private float mTextSizeChoose;

    public QuickSideBarView(Context context) {
        this(context, null);
    }

    public QuickSideBarView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public QuickSideBarView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.QuickSideBarView);
        mTextColor = a.getColor(R.styleable.QuickSideBarView_sidebarTextColor, Color.GRAY);
        mTextColorChoose = a.getColor(R.styleable.QuickSideBarView_sidebarTextColorChoose, Color.BLACK);
        mBackgroundColor = a.getColor(R.styleable.QuickSideBarView_sidebarBackgroundColor, Color.TRANSPARENT);
        mTextSize = a.getDimension(R.styleable.QuickSideBarView_sidebarTextSize, getResources().getDimension(R.dimen.textSize_quicksidebar));
        mTextSizeChoose = a.getDimension(R.styleable.QuickSideBarView_sidebarTextSizeChoose, getResources().getDimension(R.dimen.textSize_quicksidebar_choose));
        a.recycle();
        mPaint.setTextAlign(Paint.Align.CENTER);
    }

    /**
     * 设置索引字母, 按Map的顺序显示其键(值为该字母在列表中的第一个位置)
     */
    public void setLetters(Map<String, Integer> letters) {
        // Only the keys are kept, in the map's iteration order; the selection is cleared because
        // old indexes may no longer match.
        mLetters = new ArrayList<>(letters.keySet());
        mChoose = -1;
        invalidate();
    }

    /**
     * 每个字母的高度: 平分控件高度, 但不超过所选字号的1.6倍
     */
    private float itemHeight() {
        // E.g. height 1000, 26 letters and a chosen size of 20: 1000/26 is about 38.5, capped at
        // 32, so rows are 32 high.
        return mLetters.isEmpty() ? 0 : Math.min(getHeight() / (float) mLetters.size(), mTextSizeChoose * 1.6f);
    }

    /**
     * 字母整体竖直居中时第一个字母的顶部
     */
    private float top() {
        // With the numbers above, the letters take 832, leaving a top margin of 84.
        return (getHeight() - itemHeight() * mLetters.size()) / 2;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        final float itemHeight = itemHeight();
        final float top = top();
        for (int i = 0; i < mLetters.size(); i++) {
            final boolean chosen = i == mChoose;
            mPaint.setColor(chosen ? mTextColorChoose : mTextColor);
            mPaint.setTextSize(chosen ? mTextSizeChoose : mTextSize);
            mPaint.setFakeBoldText(chosen);
            final Paint.FontMetrics fm = mPaint.getFontMetrics();
            // 文字基线使文字在本格内竖直居中
            final float baseline = top + itemHeight * i + (itemHeight - fm.bottom - fm.top) / 2;
            canvas.drawText(mLetters.get(i), getWidth() / 2f, baseline, mPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mNormalBackground = getBackground();
                setBackground(new ColorDrawable(mBackgroundColor));
                // 继续按MOVE选中字母
            case MotionEvent.ACTION_MOVE:
                final float itemHeight = itemHeight();
                // A zero height comes from an empty letter list or a view with no height; then
                // nothing is chosen.
                if (itemHeight > 0) {
                    // Row from the touch y, clamped to the letter range; with the numbers above, y
                    // 100 gives (100-84)/32, row 0, and a touch above the bar also maps to row 0.
                    final int index = Math.max(0, Math.min(mLetters.size() - 1, (int) ((event.getY() - top()) / itemHeight)));
                    if (index != mChoose) {
                        mChoose = index;
                        invalidate();
                    }
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                setBackground(mNormalBackground);
                mChoose = -1;
                invalidate();
                return true;
        }
        return super.onTouchEvent(event);
    }
}
