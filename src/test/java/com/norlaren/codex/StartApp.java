/*
 * Looks up the app's launcher activity through the package manager instead of naming it, starts it
 * with setup(), and prints its title. It then walks the content view and prints every list it
 * finds as a row count followed by one line per row with that row's visible texts. Views that are
 * neither lists nor groups are skipped.
 */
package com.norlaren.codex;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * The start: runs the app in its host, Robolectric, against the stand-in server, and prints what
 * the launcher screen shows. Left out of the normal test run; run it with mvn -q test -Dtest=StartApp
 */
public class StartApp extends AppTestBase {

	@Test
	public void start() throws Exception {
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(launch, 0);
		// asSubclass fails if the launcher entry does not name an Activity, so a wrong manifest
		// entry stops the run here.
		Class<? extends Activity> launcher = Class.forName(info.activityInfo.name).asSubclass(Activity.class);
		Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
		settle();
		System.out.println("== " + activity.getTitle());
		print(activity.findViewById(android.R.id.content));
	}

	private static void print(View view) {
		// A list is printed from its adapter rather than its children, so every row the adapter
		// holds appears, whether or not the list has made a view for it.
		if (view instanceof ListView) {
			ListAdapter adapter = ((ListView) view).getAdapter();
			System.out.println("-- list of " + adapter.getCount());
			for (int i = 0; i < adapter.getCount(); i++) {
				StringBuilder row = new StringBuilder();
				texts(adapter.getView(i, null, (ListView) view), row);
				System.out.println(" *" + row);
			}
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				// Searching for lists stops at each ListView, so views inside a row are only read
				// by texts().
				print(((ViewGroup) view).getChildAt(i));
			}
		}
	}

	private static void texts(View view, StringBuilder out) {
		// TextView subclasses such as buttons count as text too, and INVISIBLE or GONE texts are
		// skipped. For example, a hidden read mark leaves no trace in a row's line.
		if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
			out.append(" ").append(((TextView) view).getText());
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				texts(((ViewGroup) view).getChildAt(i), out);
			}
		}
	}
}
