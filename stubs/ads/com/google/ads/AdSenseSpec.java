// Stand-in for the ad service's ad request spec (no registry serves the ad SDK): it only keeps
// what the app sets, so that GoogleAdView can show it.
package com.google.ads;

public class AdSenseSpec
{
	public enum AdFormat
	{
		FORMAT_320x50(320, 50),
		FORMAT_300x250(300, 250);

		public final int width;
		public final int height;

		AdFormat(int width, int height)
		{
			this.width = width;
			this.height = height;
		}
	}

	public final String clientId;
	public String companyName, appName, channel, keywords;
	public String colorBorder, colorBackground, colorLink, colorText, colorUrl;
	public AdFormat adFormat = AdFormat.FORMAT_320x50;
	public boolean adTestEnabled;

	public AdSenseSpec(String clientId)
	{
		this.clientId = clientId;
	}

	public AdSenseSpec setCompanyName(String v) { companyName = v; return this; }
	public AdSenseSpec setAppName(String v) { appName = v; return this; }
	public AdSenseSpec setAdFormat(AdFormat v) { adFormat = v; return this; }
	public AdSenseSpec setChannel(String v) { channel = v; return this; }
	public AdSenseSpec setKeywords(String v) { keywords = v; return this; }
	public AdSenseSpec setAdTestEnabled(boolean v) { adTestEnabled = v; return this; }
	public AdSenseSpec setColorBorder(String v) { colorBorder = v; return this; }
	public AdSenseSpec setColorBackground(String v) { colorBackground = v; return this; }
	public AdSenseSpec setColorLink(String v) { colorLink = v; return this; }
	public AdSenseSpec setColorText(String v) { colorText = v; return this; }
	public AdSenseSpec setColorUrl(String v) { colorUrl = v; return this; }
}
