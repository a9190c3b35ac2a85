/*
 * Puts the novel list in the top slot and the fanfic list in the bottom slot of the two-slot
 * layout the home screen also uses. The fragments are added only on a first create, because the
 * fragment manager restores them later.
 */
package com.norlaren.codex;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;

import com.norlaren.codex.fragments.FanficListFragment;
import com.norlaren.codex.fragments.NovelListFragment;

/**
 * Shows the novels and the fanfics.
 */
public class NovelsActivity extends ActionBarActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_lists);
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction()
					.add(R.id.list_top, new NovelListFragment())
					.add(R.id.list_bottom, new FanficListFragment()).commit();
		}
	}
}
