/*
 * Builds the home screen, which holds two recent-chapter lists, and routes the menu items. Novels,
 * favorites and settings open their own screens. Continue reopens the last chapter that
 * ReadChapter stored in its private preferences.
 */
package com.norlaren.codex;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;

import com.norlaren.codex.fragments.RecentListFragment;
import com.norlaren.codex.gcm.GCMRegistrar;

/**
 * The start: registers for push and shows the recent chapters of novels and of fanfics.
 */
public class MainActivity extends ActionBarActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_lists);
		// Registration runs on every create, including re-creation after rotation, unlike the
		// fragment setup below.
		new GCMRegistrar(this).register();
		// After a configuration change the fragment manager restores both fragments itself, so
		// adding them again would stack duplicates in each slot.
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction()
					.add(R.id.list_top, new RecentListFragment(false))
					.add(R.id.list_bottom, new RecentListFragment(true)).commit();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == R.id.action_novels) {
			startActivity(new Intent(this, NovelsActivity.class));
		} else if (id == R.id.action_favorites) {
			startActivity(new Intent(this, FavoritesActivity.class));
		} else if (id == R.id.action_settings) {
			startActivity(new Intent(this, SettingsActivity.class));
		} else if (id == R.id.action_continue) {
			// ReadChapter stores the last chapter read; nothing happens before one was read.
			String url = getSharedPreferences(ReadChapter.SHARED_PREFERENCES_KEY, MODE_PRIVATE).getString(
					ReadChapter.LAST_READ_URL_KEY, null);
			if (url != null) {
				Intent intent = new Intent(this, ReadChapter.class);
				// This is the same extra key that NovelChapterList uses when it opens a chapter,
				// so ReadChapter reads one key from either caller.
				intent.putExtra("com.norlaren.codex.intents.CHAPTER_URL", url);
				startActivity(intent);
			}
		} else {
			return super.onOptionsItemSelected(item);
		}
		// Every item handled here consumes the click, including continue when no chapter is
		// stored.
		return true;
	}
}
