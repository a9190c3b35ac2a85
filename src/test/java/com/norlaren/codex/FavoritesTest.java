/*
 * Makes favorites through the list screens' star buttons, plus one written straight to the
 * database for a url the server does not list. It then checks that the favorites screen shows only
 * the two the server still knows. A second test checks the settings menu item.
 */
package com.norlaren.codex;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ListView;

import com.norlaren.codex.db.Database;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.robolectric.Robolectric;

public class FavoritesTest extends AppTestBase {

	@Test
	public void showsTheFavoritesStarredInTheListsThatTheServerStillHas() throws Exception {
		NovelsActivity novels = Robolectric.buildActivity(NovelsActivity.class).setup().get();
		settle();
		ListView list = (ListView) novels.findViewById(R.id.novel_list);
		// Row 2 of the novel list and the first fanfic of group 1 are starred. Each star click
		// writes to Database at once.
		list.getAdapter().getView(2, null, list).findViewById(R.id.novel_favorite).performClick();
		ExpandableListView fanfics = (ExpandableListView) novels.findViewById(R.id.fanfic_novel_list);
		fanfics.getExpandableListAdapter().getChildView(1, 0, false, null, fanfics)
				.findViewById(R.id.fanfic_favorite).performClick();
		// This favorite has no match on the server, so the favorites screen is expected to leave
		// it out.
		Database.get(novels).addFavorites("Gone", API + "/99");

		FavoritesActivity activity = Robolectric.buildActivity(FavoritesActivity.class).setup().get();
		settle();
		// The favorites list has no id of its own, so the test takes the first child of the
		// content view.
		ListView favorites = (ListView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
		Set<String> names = new HashSet<String>();
		for (int i = 0; i < favorites.getAdapter().getCount(); i++) {
			View row = favorites.getAdapter().getView(i, null, favorites);
			// Novel rows and fanfic rows use different layouts, so the title is read from
			// whichever of the two ids the row has.
			names.add(text(row, row.findViewById(R.id.novel_title) != null ? R.id.novel_title : R.id.fanfic_child));
		}
		assertEquals(new HashSet<String>(Arrays.asList("Northbound", "Harbor Lights")), names);
	}

	@Test
	public void settingsItemOpensTheSettings() throws Exception {
		FavoritesActivity activity = Robolectric.buildActivity(FavoritesActivity.class).setup().get();
		settle();
		shadowOf(activity).clickMenuItem(R.id.action_settings);
		assertEquals(SettingsActivity.class.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}
}
