/*
 * Provides a checkbox preference that behaves like the support library CheckBoxPreference, except
 * that each time its row is bound, the title TextView is switched to multi-line so long titles
 * wrap.
 */
package com.Free.Natural.Sounds.Ringtones.Effects.Kacer.Birds;

import android.content.Context;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.PreferenceViewHolder;
import android.util.AttributeSet;
import android.widget.TextView;

public class CustomCheckboxPreference extends CheckBoxPreference {

	public CustomCheckboxPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
	}

	public CustomCheckboxPreference(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	public CustomCheckboxPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CustomCheckboxPreference(Context context){
		super(context);
	}

	@Override
	public final void onBindViewHolder(PreferenceViewHolder holder) {
		super.onBindViewHolder(holder);

		// Make the title multi-line, so longer titles are visible
		TextView titleView = (TextView) holder.findViewById(android.R.id.title);
		// The lookup can return null if the bound layout has no view with the framework title id;
		// the row is then left as the superclass bound it.
		if (titleView != null) {
			titleView.setSingleLine(false);
		}
	}

}
