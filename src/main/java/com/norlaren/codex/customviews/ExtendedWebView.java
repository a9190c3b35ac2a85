/*
 * Passes each scroll change on to one optional listener after the view's own handling. The
 * listener gets the current and previous horizontal and vertical offsets in pixels.
 */
package com.norlaren.codex.customviews;

import android.content.Context;
import android.webkit.WebView;

/**
 * A WebView that tells a listener when it scrolls.
 */
public class ExtendedWebView extends WebView {
	public interface OnWebViewScroll {
		void onScrollChanged(int l, int t, int oldl, int oldt);
	}

	/**
	 * At most one listener is kept. Setting another replaces it, and null turns forwarding off.
	 */
	private OnWebViewScroll onScrollListener;

	public ExtendedWebView(Context context) {
		super(context);
	}

	public void setOnScrollListener(OnWebViewScroll listener) {
		this.onScrollListener = listener;
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		if (this.onScrollListener != null) {
			this.onScrollListener.onScrollChanged(l, t, oldl, oldt);
		}
	}
}
