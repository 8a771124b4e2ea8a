package com.nordanix.android;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.WebView;

/**
 * Extension of the generic web view class to add some specific functionality to
 * the game in the form of the loading progress bar.
 */
public class GluWebView extends BaseWebView
{
	/**
	 * Creates a new game web view, hidden until opened.
	 */
	public GluWebView(final Context context, final AttributeSet attrs)
	{
		super(context);
		Debug.log("~~ GluWebView created");
		this.setId(R.id.webview);
		final BaseWebViewClient webViewClient = new InternalWebViewClient();
		this.setWebViewClient(webViewClient);
		// Starts hidden; it is shown when the game opens it.
		this.setVisibility(View.GONE);
	}
	
	@Override
	protected void handleBackWithEmptyHistory()
	{
		// Back with no history closes the view rather than leaving the game.
		GameLet.instance.closeWebView();
	}
	
	@Override
	public void onDraw(Canvas g) 
	{
		super.onDraw(g);
		// Drawn after the page content so the progress bar sits on top.
		drawProgressBar(g);
	}
	
	/**
	 * Have the game loading view done specifically. If any special handling is
	 * required, just extend the base implementations.
	 */
	protected class InternalWebViewClient extends BaseWebViewClient
	{
		/*
		 * (non-Javadoc)
		 * @see com.nordanix.android.BaseWebView$BaseWebViewClient#handlePageFinished()
		 */
		@Override
		protected void handlePageFinished()
		{
		}
		
		/*
		 * (non-Javadoc)
		 * @see android.webkit.WebViewClient#shouldOverrideUrlLoading(android.webkit.WebView, java.lang.String)
		 */
		@Override
		public boolean shouldOverrideUrlLoading(WebView webView, String url)
		{
			// The URL is loaded into the game's shared web view, which keeps navigation inside the
			// app.
			GameLet.instance.m_webView.loadUrl(url);
			// Returning true keeps this web view from loading the URL a second time.
			return true;
		}
	}
}
