/*
 * Lets an ExtendedWebView child decide whether a horizontal drag scrolls its content, by asking it
 * with dx negated; every other view gets ViewPager's normal check, and the pager swipes only when
 * the child cannot scroll.
 */
package philosophy.quotes.dubapps;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

public class WebViewPager extends ViewPager {

	public WebViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public final boolean canScroll(View view, boolean checkView, int dx, int x, int y) {
		if (view instanceof ExtendedWebView)
			return ((ExtendedWebView)view).canScrollHorizontal(-dx);
		return super.canScroll(view, checkView, dx, x, y);
	}

}
