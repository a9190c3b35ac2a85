/*
 * Adapts a JSON array of group objects to an ExpandableListView, taking each group's children from
 * the array stored under childKey. The adapter holds the caller's JSONArray rather than a copy,
 * and every lookup reads it again, so changes callers make to those objects show on the next bind.
 * Layouts are inflated only when no recycled view is offered, and two ViewEditor callbacks fill
 * the group and child views. Missing or mistyped JSON is rethrown as IllegalArgumentException.
 */
package com.norlaren.codex.fragments;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GenericJSONExpandableListAdapter extends BaseExpandableListAdapter {

	/**
	 * Fills a new or recycled view from one JSON object and returns the view to show, so it must
	 * set every field it uses.
	 */
	public interface ViewEditor {

		View edit(JSONObject data, View v);

	}

	private Context context;

	private JSONArray data;

	/**
	 * Key of the child array inside each group object, for example "novels".
	 */
	private String childKey;

	private int groupLayout;

	private int childLayout;

	private ViewEditor groupViewEditor;

	private ViewEditor childViewEditor;

	public GenericJSONExpandableListAdapter(Context context, JSONArray data, String childKey, int groupLayout,
			int childLayout, ViewEditor groupViewEditor, ViewEditor childViewEditor) {
		super();
		this.context = context;
		this.data = data;
		this.childKey = childKey;
		this.groupLayout = groupLayout;
		this.childLayout = childLayout;
		this.groupViewEditor = groupViewEditor;
		this.childViewEditor = childViewEditor;
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		try {
			// Resolves the group, then its child array, then the entry; for example (1, 2) reads
			// data[1][childKey][2].
			return ((JSONObject) getGroup(groupPosition)).getJSONArray(
					this.childKey).getJSONObject(childPosition);
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		// Ids are plain positions; together with hasStableIds returning true, they stay valid only
		// while the array is not reordered.
		return childPosition;
	}

	@SuppressLint("InflateParams")
	@Override
	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
		JSONObject child = (JSONObject) getChild(groupPosition, childPosition);
		// Inflates without a parent only when nothing can be reused; otherwise the recycled view
		// goes to the editor as it is.
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) this.context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(this.childLayout, null);
		}

		return this.childViewEditor.edit(child, convertView);
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		try {
			// The child array is looked up on every call, so a group lacking childKey fails here
			// before any of its children are drawn.
			return ((JSONObject) getGroup(groupPosition)).getJSONArray(
					this.childKey).length();
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
	}

	@Override
	public Object getGroup(int groupPosition) {
		try {
			return this.data.getJSONObject(groupPosition);
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
	}

	@Override
	public int getGroupCount() {
		return this.data.length();
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@SuppressLint("InflateParams")
	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		JSONObject group = (JSONObject) getGroup(groupPosition);

		if (convertView == null) {
			LayoutInflater inf = (LayoutInflater) this.context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inf.inflate(this.groupLayout, null);
		}

		return this.groupViewEditor.edit(group, convertView);
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

}
