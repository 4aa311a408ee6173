/*
 * Tints the image with a color that a ColorStateList picks for the view's current drawable state.
 * The list comes from the tint layout attribute at construction or from setTintList, with SRC_IN
 * as the blend mode unless setTintList passes another. applyTint turns list and mode into a color
 * filter, and drawableStateChanged applies it again when the state changes.
 */
package philosophy.quotes.dubapps;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.TintTypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

public class TintableImageView extends ImageView {

	private ColorStateList   tintList;
	private PorterDuff.Mode  tintMode    = PorterDuff.Mode.SRC_IN;

	public TintableImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		readStyleAttributes(context, attrs, 0);
	}

	public TintableImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		readStyleAttributes(context, attrs, defStyle);
	}

	/**
	 * Takes the list's color for the current state, or 0 (transparent) when no state matches. With
	 * no list set it does nothing, so any filter already set stays.
	 */
	private void applyTint() {
		if (tintList != null)
			setColorFilter(tintList.getColorForState(getDrawableState(), 0), tintMode);
	}

	private void readStyleAttributes(Context context, AttributeSet attrs, int defStyle) {
		// Without a context no attributes can be read, and tintList stays null.
		if (context == null)
			return;
		// A missing color resource raises NotFoundException, which is caught, and the view is left
		// without a tint.
		try {
			TintTypedArray styledAttrs = TintTypedArray.obtainStyledAttributes(context, attrs, R.styleable.TintableImageView, defStyle, 0);
			// A resource id goes through AppCompatResources so
			// color selector resources resolve; otherwise the inline color value is read.
			int tintColorResId = styledAttrs.getResourceId(R.styleable.TintableImageView_tint, 0);
			if (tintColorResId != 0)
				tintList = AppCompatResources.getColorStateList(context, tintColorResId);
			else
				tintList = styledAttrs.getColorStateList(R.styleable.TintableImageView_tint);
			styledAttrs.recycle();
			// Tinting right after reading means the first draw already uses the attribute's color.
			applyTint();
		} catch (Resources.NotFoundException e) {
			// Do nothing
		}
	}

	public final void setTintList(ColorStateList tintList, PorterDuff.Mode tintMode) {
		this.tintList = tintList;
		this.tintMode = tintMode;
		// A null list removes the filter rather than keeping the last color.
		if (tintList != null) {
			super.setColorFilter(tintList.getColorForState(getDrawableState(), 0), tintMode);
			// Redraws so the new filter shows at once.
			invalidate();
		} else {
			super.clearColorFilter();
		}
	}

	@Override
	protected void drawableStateChanged() {
		super.drawableStateChanged();
		// Only a stateful list can give another color for another state, so other lists need no
		// new filter.
		if ((tintList != null) && tintList.isStateful())
			applyTint();
	}

}
