package philosophy.quotes.dubapps;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * Similar to GridLayoutManager but with a preferred number of columns.
 * Besides choosing the column span count, it behaves the same.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {
    /**
     * This holds the requested column count, as given to the constructor or setSpanCount. The
     * count computed from it is applied past the override, so it stays the requested one.
     */
    protected int spanCount;

    /**
     * The RecyclerView this manager is attached to, if any.
     */
    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<>(null);

    public ColumnGridLayoutManager(Context context, int spanCount) {

        super(context, spanCount);
    }

    /**
     * Picks the column count, from columnCount up to columnCount + 8, whose column width is
     * closest to the reference width divided by columnCount. Returns columnCount when there is
     * no attached view, the view has no width yet, or no reference width is available.
     *
     * @param columnCount The desired number of columns.
     */
    protected final int computeSpanCount(int columnCount) {

        RecyclerView recyclerView = this.recyclerViewRef.get();
        if (recyclerView == null) {
            return columnCount;
        } else if (recyclerView.getWidth() == 0) {
            ViewTreeObserver viewTreeObserver = recyclerView.getViewTreeObserver();
            SpanUpdateListener listener = new SpanUpdateListener(recyclerView);
            viewTreeObserver.addOnGlobalLayoutListener(listener);
            return columnCount;
        }

        Context context = recyclerView.getContext();
        if (ThemeUtils.hasReferenceWidth(context)) {
            // Example: reference width 1200 and columnCount 4 give a guess of 300. With a view
            // width of 1600, 4 columns give 400 (diff 100), 5 give 320 (diff 20), and 6 give 266
            // (diff 34, larger than 20), so the loop stops and 5 is chosen.
            int guessButtonWidth = ThemeUtils.getReferenceWidth(context) / columnCount;
            int recyclerViewWidth = recyclerView.getWidth();

            int bestColumnCount = columnCount;
            int minDiff = Integer.MAX_VALUE;
            int prevMinDiff = Integer.MAX_VALUE;
            int countsToTry = 9;
            // This tries columnCount up to columnCount + 8. Column widths only shrink as the count
            // grows, so once the difference rises, later counts are not tried.
            for (int newColumnCount = columnCount; newColumnCount < columnCount + countsToTry;
                  ++newColumnCount) {
                int buttonWidth = recyclerViewWidth / newColumnCount;
                int diff = Math.abs(buttonWidth - guessButtonWidth);
                if (diff < minDiff) {
                    minDiff = diff;
                    bestColumnCount = newColumnCount;
                } else if (diff > prevMinDiff) {
                    break;
                }
                prevMinDiff = diff;
            }

            return bestColumnCount;
        } else {
            recyclerView.getWidth();

            return columnCount;
        }
    }

    @Override
    public void onAttachedToWindow(RecyclerView recyclerView) {

        super.onAttachedToWindow(recyclerView);

        this.recyclerViewRef = new WeakReference<>(recyclerView);
        int newSpanCount = computeSpanCount(this.spanCount);
        super.setSpanCount(newSpanCount);
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {

        super.onDetachedFromWindow(view, recycler);

        this.recyclerViewRef = new WeakReference<>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {

        super.setSpanCount(spanCount);

        this.spanCount = spanCount;
    }

    /**
     * Recomputes the span count once the RecyclerView has been laid out and has a width.
     */
    protected final class SpanUpdateListener
            implements ViewTreeObserver.OnGlobalLayoutListener {

        private RecyclerView recyclerView;

        public SpanUpdateListener(RecyclerView recyclerView) {

            this.recyclerView = recyclerView;
        }

        @Override
        public final void onGlobalLayout() {

            // The listener removes itself first so it runs only once per registration.
            // Before Jelly Bean only the older removeGlobalOnLayoutListener name exists.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                recyclerView.getViewTreeObserver()
                            .removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver()
                            .removeOnGlobalLayoutListener(this);
            }

            // This is the outer manager's spanCount, the requested count.
            int newSpanCount = computeSpanCount(spanCount);
            ColumnGridLayoutManager.super.setSpanCount(newSpanCount);
        }
    }

}
