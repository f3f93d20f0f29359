/*
 * Starts the player through TestSupport and checks what the first screen shows: the opening aya's
 * text, a typeface whose family name contains AmiriQuran, and the app's title.
 */
package com.gallenex.quran.ergonomic.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

// Starts the app the way a user does, from the manifest's launcher entry.
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

	@Before
	public void setUp() throws Exception {
		TestSupport.reset();
	}

	@Test
	public void launcherStartsThePlayerShowingTheFirstAyaInAmiriQuran() throws Exception {
		PlayerActivity player = TestSupport.startPlayer();
		final TextView text = (TextView) player.findViewById(R.id.qurantext_textview);

		// The aya text may arrive after setup returns; polling until it is non-empty keeps the
		// exact comparison from reading an empty view.
		TestSupport.waitFor(() -> text.getText().length() > 0);
		assertEquals("\u0628\u0650\u0633\u06e1\u0645\u0650 \u0671\u0644\u0644\u0651\u064e\u0647\u0650 \u0671\u0644\u0631\u0651\u064e\u062d\u06e1\u0645\u064e\u0670\u0646\u0650 \u0671\u0644\u0631\u0651\u064e\u062d\u0650\u064a\u0645\u0650", text.getText().toString());
		// Robolectric's shadow typeface keeps the font description, so the family name tells which
		// bundled font was loaded.
		assertTrue(shadowOf(text.getTypeface()).getFontDescription().getFamilyName().contains("AmiriQuran"));
		assertEquals("Quran Multi Player", player.getTitle().toString());
	}
}
