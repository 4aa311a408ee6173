/*
 * Shows a checkbox preference whose title can wrap onto several lines instead of being cut to one.
 */
package philosophy.quotes.dubapps;

import android.content.Context;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.PreferenceViewHolder;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A CheckBoxPreference whose title text is not limited to a single line.
 */
public class CustomCheckboxPreference extends CheckBoxPreference {

    /**
     * The constructors only forward to CheckBoxPreference, so XML inflation and styles behave as
     * in the base class.
     */
    public CustomCheckboxPreference(Context context) {

        super(context);
    }

    public CustomCheckboxPreference(Context context, AttributeSet attributeSet) {

        super(context, attributeSet);
    }

    public CustomCheckboxPreference(Context context, AttributeSet attributeSet,
                                    int defaultStyleAttr, int defStyleRes) {

        super(context, attributeSet, defaultStyleAttr, defStyleRes);
    }

    public CustomCheckboxPreference(Context context, AttributeSet attributeSet, int defaultStyle) {

        super(context, attributeSet, defaultStyle);
    }

    /**
     * Runs after the base binding, so the title view already holds its text when line wrapping is
     * enabled.
     */
    @Override
    public final void onBindViewHolder(PreferenceViewHolder holder) {

        super.onBindViewHolder(holder);

        TextView titleTextView = (TextView) holder.findViewById(android.R.id.title);
        // The title view is looked up by id and may be absent from a custom layout, so a missing
        // view is skipped.
        if (titleTextView != null) {
            titleTextView.setSingleLine(false);
        }

    }
}
