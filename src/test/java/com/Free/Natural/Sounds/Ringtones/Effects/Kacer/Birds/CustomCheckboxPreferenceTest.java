/*
 * Checks that binding the checkbox preference lets its title wrap. A hand-built row with a
 * single-line TextView under android.R.id.title is bound and must come back multi-line. A second
 * row with no title view is bound as well: binding must complete on it and leave it clickable.
 */
package com.Free.Natural.Sounds.Ringtones.Effects.Kacer.Birds;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.support.v7.preference.PreferenceViewHolder;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CustomCheckboxPreferenceTest {

	@Test
	public void boundTitleWrapsAndAViewWithoutTitleIsLeftAlone() {
		Context context = RuntimeEnvironment.getApplication();
		CustomCheckboxPreference preference = new CustomCheckboxPreference(context);
		preference.setTitle("Play the birds of the morning when the alarm rings");
		LinearLayout item = new LinearLayout(context);
		TextView title = new TextView(context);
		title.setId(android.R.id.title);
		title.setSingleLine(true);
		item.addView(title);

		// The test holder wraps the plain layout, so onBindViewHolder runs without any
		// RecyclerView or preference screen.
		preference.onBindViewHolder(PreferenceViewHolder.createInstanceForTests(item));
		assertFalse(title.isSingleLine());

		LinearLayout untitled = new LinearLayout(context);
		preference.onBindViewHolder(PreferenceViewHolder.createInstanceForTests(untitled));
		assertTrue(untitled.isClickable());
	}
}
