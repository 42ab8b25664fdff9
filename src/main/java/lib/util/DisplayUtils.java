/*
 * Static helpers that convert between dp and px using the display density, derive screen and
 * content heights, and test or measure view positions. Each hit test and offset reads
 * View.getLocationOnScreen, so results are meaningful only once the views are laid out. Raw
 * MotionEvent coordinates are compared in that same screen space.
 */
package lib.util;

import android.content.Context;
import android.graphics.Point;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;

import java.lang.reflect.Field;

public class DisplayUtils {

	public static DisplayMetrics getDisplayMetrics(Context c) {
		return c.getResources().getDisplayMetrics();
	}

	/**
	 * Adding 0.5 before the int cast rounds half up for non-negative values, e.g. 10 dp at density
	 * 2.75 gives 27.5 + 0.5 = 28. Negative results truncate toward zero.
	 */
	public static int multiplyRound(float a, float b) {
		return (int) (a * b + 0.5f);
	}

	public static int divideRound(float a, float b) {
		return (int) (a / b + 0.5f);
	}

	public static int dpToPx(float dp, Context c) {
		float density = getDisplayMetrics(c).density;
		return multiplyRound(dp, density);
	}

	/**
	 * For example, 45 px at density 2.0 gives 22.5 + 0.5, which becomes 23 dp.
	 */
	public static int pxToDp(float px, Context c) {
		float density = getDisplayMetrics(c).density;
		return divideRound(px, density);
	}


	/**
	 * Reads the internal status_bar_height resource id by reflection and resolves it to pixels.
	 * Any exception is printed and leaves the result at 0.
	 */
	public static int getStatusBarHeight(Context context) {
		int statusBarHeight = 0;
		try {
			Class<?> c = Class.forName("com.android.internal.R$dimen");
			Object obj = c.newInstance();
			Field field = c.getField("status_bar_height");
			int x = Integer.parseInt(field.get(obj).toString());
			statusBarHeight = context.getResources()
					.getDimensionPixelSize(x);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return statusBarHeight;
	}

	/**
	 * If the status bar lookup fails, this is the full display height.
	 */
	public static int getContentHeight(Context context) {
		DisplayMetrics displayMetrics2 = getDisplayMetrics(context);
		int heightPixels = displayMetrics2.heightPixels;
		int statusBarHeight = getStatusBarHeight(context);
		return heightPixels - statusBarHeight;
	}
	
	public static float getAspectRatio(Context context) {
		DisplayMetrics metrics = getDisplayMetrics(context);
		float width = metrics.widthPixels;
		float height = metrics.heightPixels;
		
		// Portrait screens give a value below 1, e.g. 1080 / 1920 = 0.5625.
		float ratio = width / height;
		return ratio;
	}

	public static float getContentHeightRatio(Context context) {
		DisplayMetrics metrics = getDisplayMetrics(context);
		float content = getContentHeight(context);
		float height = metrics.heightPixels;

		float ratio = content / height;
		return ratio;
	}

	/**
	 * The comparisons are strict, so a touch exactly on any edge counts as outside.
	 */
	public static boolean isEventInView(View v, MotionEvent e) {
		float x = e.getRawX();
		float y = e.getRawY();

		int[] local = new int[2];
		v.getLocationOnScreen(local);

		// Index 1 is the screen y (the top edge) and index 0 the screen x (the left edge).
		float top = local[1];
		float bottom = top + v.getHeight();
		
		float left = local[0];
		float right = left + v.getWidth();

		return left < x && x < right  //x在left,right之间
				&& top< y && y < bottom;// y在top,bottom之间
	}

	/**
	 * Positive when the child's left edge lies to the right of the parent's. Any two views can be
	 * passed, not only a direct parent and child.
	 */
	public static float getOffsetX(View child,View parent){
		int[] cl = new int[2];
		child.getLocationOnScreen(cl);
		float cx = cl[0];

		int[] pl = new int[2];
		parent.getLocationOnScreen(pl);
		float px = pl[0];
		
		return cx - px;
	}


	public static float getOffsetY(View child,View parent){
		int[] cl = new int[2];
		child.getLocationOnScreen(cl);
		float cy = cl[1];

		int[] pl = new int[2];
		parent.getLocationOnScreen(pl);
		float py = pl[1];

		return cy - py;
	}
	

	/**
	 * p must be in screen coordinates, as in isEventInView, and the same strict edge rule applies.
	 */
	public static boolean isPointInView(View v, Point p) {
		float x = p.x;
		float y = p.y;

		int[] local = new int[2];
		v.getLocationOnScreen(local);

		float top = local[1];
		float bottom = top + v.getHeight();
		
		float left = local[0];
		float right = left + v.getWidth();

		return left < x && x < right  //x在left,right之间
				&& top< y && y < bottom;// y在top,bottom之间
	}
}
