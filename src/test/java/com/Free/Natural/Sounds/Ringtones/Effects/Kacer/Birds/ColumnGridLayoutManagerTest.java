/*
 * Checks how many columns the grid manager reports on different screens. show() attaches a
 * RecyclerView holding the manager to an activity and drains the main looper so the first layout
 * runs. It then reads the span count. A wide landscape tablet gets 6 columns from a base of 4,
 * while portrait tablets and phones keep 4. A detach and reattach must not change the reported
 * count.
 */
package com.Free.Natural.Sounds.Ringtones.Effects.Kacer.Birds;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * A full-screen RecyclerView laid out by the manager with a base of 4 columns.
 */
@RunWith(RobolectricTestRunner.class)
public class ColumnGridLayoutManagerTest {

	/**
	 * Field initialisers run for every test method, so each test gets its own activity, view and
	 * manager, configured by that method's qualifiers.
	 */
	private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
	private final RecyclerView recyclerView = new RecyclerView(activity);
	private final ColumnGridLayoutManager manager = new ColumnGridLayoutManager(activity, 4);

	// Shows the grid as a screen would: it has no width when attached, and gets it at the first layout
	private int show() {
		recyclerView.setLayoutManager(manager);
		activity.setContentView(recyclerView);
		// The layout pass is posted to the main looper; reading the span count before idling would
		// miss the width the grid gets at layout.
		shadowOf(Looper.getMainLooper()).idle();
		return manager.getSpanCount();
	}

	@Test
	@Config(qualifiers = "sw800dp-w1280dp-h800dp-land-mdpi")
	public void tabletInLandscapeGetsMoreColumnsAndKeepsThemOnReattach() {
		assertEquals(6, show());

		ViewGroup parent = (ViewGroup) recyclerView.getParent();
		parent.removeView(recyclerView);
		parent.addView(recyclerView);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(6, manager.getSpanCount());
		// The reported count and the stored base differ after layout: 6 is what getSpanCount()
		// gives, while the spanCount field still holds 4.
		assertEquals(4, manager.spanCount);
	}

	@Test
	@Config(qualifiers = "sw800dp-w800dp-h1280dp-port-mdpi")
	public void tabletInPortraitKeepsTheBase() {
		assertEquals(4, show());
	}

	@Test
	@Config(qualifiers = "sw360dp-w640dp-h360dp-land-mdpi")
	public void phoneKeepsTheBase() {
		assertEquals(4, show());
	}
}
