/*
 * Routes the app's banner ads through two sizes, a small 320x50 spec and a large 300x250 spec,
 * each shown in a small and a large view on both the initial menu layout and the game layout. All
 * specs, views and the current state are static and shared. createAds looks up the menu views and
 * builds the specs, and createGameViewAds looks up the game views and hides them; each must run
 * before setAdState uses its pair. setAdState picks the menu or game pair by whether gameView is
 * null, switches visibility, records the ad's pixel height and tells the native code about the
 * height change. cleanup only nulls the references.
 */
package com.nordanix.android;

import android.view.View;

import com.google.ads.AdSenseSpec;
import com.google.ads.GoogleAdView;

public class GluAds
{
	// CONSTANTS ////////////////////////////////////////////////////////
	public static final boolean ADS__ENABLED = GenSettings.ADS_ENABLED;
	
	// GOOGLE CONSTANTS /////////////////////////////////////////////////
	private static final boolean ADS__GOOGLE__TESTING = true;
	
	private static final String ADS__GOOGLE__CLIENT_ID = "YOUR_ADSENSE_CLIENT_ID";
	private static final String ADS__GOOGLE__CHANNEL = "YOUR_ADSENSE_CHANNEL";
	private static final String ADS__GOOGLE__COMPANY = "Example Games";
	private static final String ADS__GOOGLE__APP = GameLet.ADS_APP_NAME;
	
	private static final String ADS__GOOGLE__COLOR__SMALL_BORDER = "ddbb55";
	private static final String ADS__GOOGLE__COLOR__SMALL_BACKGROUND = "ddbb55";
	private static final String ADS__GOOGLE__COLOR__SMALL_TEXT = "333333";
	private static final String ADS__GOOGLE__COLOR__SMALL_LINK = "000000";
	private static final String ADS__GOOGLE__COLOR__SMALL_URL = "666666";
	
	private static final String ADS__GOOGLE__COLOR__LARGE_BORDER = "cccccc";
	private static final String ADS__GOOGLE__COLOR__LARGE_BACKGROUND = "000000";
	private static final String ADS__GOOGLE__COLOR__LARGE_TEXT = "ece284";
	private static final String ADS__GOOGLE__COLOR__LARGE_LINK = "ffffff";
	private static final String ADS__GOOGLE__COLOR__LARGE_URL = "999999";
	
	// CONSTANTS -- ADSTATE /////////////////////////////////////////////
	public static final int ADSTATE_NONE 		= 0;
	public static final int ADSTATE_INIT 		= 1;
	public static final int ADSTATE_AD_SMALL 	= 2;
	public static final int ADSTATE_AD_LARGE 	= 3;
	
	// VARIABLES -- GOOGLE //////////////////////////////////////////////
	private static final String[] ADS__GOOGLE__KEYWORDS = GameLet.ADS_GAME_SPECIFIC_KEYWORDS;
	
	private static String[] sm_gameSpecificKeywords = null;
	
	public static AdSenseSpec m_adSmall;
	public static AdSenseSpec m_adLarge;
	public static GoogleAdView m_adViewSmall;
	public static GoogleAdView m_adViewLarge;
	
	public static GoogleAdView m_gameAdViewSmall;
	public static GoogleAdView m_gameAdViewLarge;
	
	public static int m_currentAdState;
	public static int m_adHeight;
	
	// Drops all references to the ad specs and views.
	public static void cleanup() {
		m_adSmall = null;
		m_adLarge = null;
		m_adViewSmall = null;
		m_adViewLarge = null;

		m_gameAdViewSmall = null;
		m_gameAdViewLarge = null;
	}

	
	// STATIC INITIALIZER ///////////////////////////////////////////////
	static
	{
		// -1 matches none of the ADSTATE constants, so the first setAdState call with any valid
		// state always takes the change branch.
		m_currentAdState = -1; // so that all ad state changing is done ONCE
		m_adHeight = 0;
	}
	
	// METHODS /////////////////////////////////////////////////////////////////////////////
	private static void initializeGameSpecificKeywords()
	{
		// createAdSpec indexes this array, so it has to be filled first; createAds fills it before
		// building either spec, and each call makes a new copy.
		sm_gameSpecificKeywords = new String[ADS__GOOGLE__KEYWORDS.length];
		for(int i = 0; i < ADS__GOOGLE__KEYWORDS.length; ++i) 
		{
			sm_gameSpecificKeywords[i] = ADS__GOOGLE__KEYWORDS[i];
		}
		
		return;
	}
	
	public static void createAds()
	{
		Debug.log("~~ createAds()");
		initializeGameSpecificKeywords();
		
		// In landscape the left padding is half the extra width, for example 480x320 gives (480 -
		// 320) / 2 = 80 pixels; in portrait the padding is left unchanged.
		m_adViewSmall = (GoogleAdView) GameLet.instance.findViewById(R.id.adviewSmall);
		if(GluUtil.getScreenWidth() > GluUtil.getScreenHeight())
			m_adViewSmall.setPadding((GluUtil.getScreenWidth() - GluUtil.getScreenHeight()) / 2, 0, 0, 0);
		
		m_adViewLarge = (GoogleAdView) GameLet.instance.findViewById(R.id.adviewLarge);
		if(GluUtil.getScreenWidth() > GluUtil.getScreenHeight())
			m_adViewLarge.setPadding((GluUtil.getScreenWidth() - GluUtil.getScreenHeight()) / 2, 0, 0, 0);
		
		m_adSmall = createAdSpec(AdSenseSpec.AdFormat.FORMAT_320x50,
								 ADS__GOOGLE__COLOR__SMALL_BORDER, ADS__GOOGLE__COLOR__SMALL_BACKGROUND,
								 ADS__GOOGLE__COLOR__SMALL_TEXT, ADS__GOOGLE__COLOR__SMALL_LINK,
								 ADS__GOOGLE__COLOR__SMALL_URL);
		
		m_adLarge = createAdSpec(AdSenseSpec.AdFormat.FORMAT_300x250,
								 ADS__GOOGLE__COLOR__LARGE_BORDER, ADS__GOOGLE__COLOR__LARGE_BACKGROUND,
								 ADS__GOOGLE__COLOR__LARGE_TEXT, ADS__GOOGLE__COLOR__LARGE_LINK,
								 ADS__GOOGLE__COLOR__LARGE_URL);
	}
	
	public static void createGameViewAds()
	{
		// Same landscape padding rule as the menu views; both game views start hidden until
		// setAdState shows one.
		m_gameAdViewSmall = (GoogleAdView) GameLet.instance.findViewById(R.id.gameAdviewSmall);
		if(GluUtil.getScreenWidth() > GluUtil.getScreenHeight())
			m_gameAdViewSmall.setPadding((GluUtil.getScreenWidth() - GluUtil.getScreenHeight()) / 2, 0, 0, 0);
		
		m_gameAdViewLarge = (GoogleAdView) GameLet.instance.findViewById(R.id.gameAdviewLarge);
		if(GluUtil.getScreenWidth() > GluUtil.getScreenHeight())
			m_gameAdViewLarge.setPadding((GluUtil.getScreenWidth() - GluUtil.getScreenHeight()) / 2, 0, 0, 0);
		
		m_gameAdViewSmall.setVisibility(View.GONE);
		m_gameAdViewLarge.setVisibility(View.GONE);
	}
	
	// Builds an ad spec with a random game keyword and the given optional colors.
	private static AdSenseSpec createAdSpec(AdSenseSpec.AdFormat format, String colorBorder,
											String colorBackground, String colorText, String colorLink, String colorURL)
	{
		// Each spec gets one keyword picked at random from the copied keyword list when the spec
		// is built, so the keyword stays fixed for the life of that spec.
		AdSenseSpec spec = new AdSenseSpec(ADS__GOOGLE__CLIENT_ID)
					.setCompanyName(ADS__GOOGLE__COMPANY)
					.setAppName(ADS__GOOGLE__APP)
					.setAdFormat(format)
					.setChannel(ADS__GOOGLE__CHANNEL)
					.setKeywords(sm_gameSpecificKeywords[GluUtil.getRandomInt(sm_gameSpecificKeywords.length)])
					.setAdTestEnabled(false);
		
		// OPTIONAL color settings
		if(colorBorder != null) spec.setColorBorder(colorBorder);
		// A null color skips its setter; every call in this class passes non-null colors.
		if(colorBackground != null) spec.setColorBackground(colorBackground);
		if(colorLink != null) spec.setColorLink(colorLink);
		if(colorText != null) spec.setColorText(colorText);
		if(colorURL != null) spec.setColorUrl(colorURL);
		
		return spec;
	}
	
	public static void setAdState(int type)
	{
		View topLevelView = null;
		GoogleAdView adViewSmall = null;
		GoogleAdView adViewLarge = null;
				
		// A null gameView means the menu layout is up, so the menu views and menu root are used;
		// otherwise the game pair is used and must have been set by createGameViewAds.
		if(GameLet.instance.gameView == null)
		{
			topLevelView = GameLet.instance.initialMenuView;
			adViewSmall = m_adViewSmall;
			adViewLarge = m_adViewLarge;
		}else
		{
			topLevelView = GameLet.instance.gameView;
			adViewSmall = m_gameAdViewSmall;
			adViewLarge = m_gameAdViewLarge;
		}
		
		Debug.log("setAdState(" + type + ")");
		
		// Asking again for the current state does nothing at all, including no native calls and no
		// re-layout.
		if(m_currentAdState != type)
		{
			// A value outside the four states matches no case but is still stored as the current
			// state and still forces a layout.
			switch(type)
			{
				case ADSTATE_NONE:
				{
					adViewSmall.setVisibility(View.GONE);
					adViewLarge.setVisibility(View.GONE);
					
					m_adHeight = 0;
					
					GluJNI.setHeightAdjust(0);
				}
				break;
				
				case ADSTATE_INIT:
				{
					adViewLarge.setVisibility(View.VISIBLE);
					adViewSmall.setVisibility(View.VISIBLE);
					adViewLarge.showAds(m_adLarge);
					adViewSmall.showAds(m_adSmall);
					
					m_adHeight = 0;
					
					GluJNI.setHeightAdjust(0);
				}
				break;
				
				case ADSTATE_AD_SMALL:
				{
					adViewLarge.setVisibility(View.GONE);
					adViewSmall.setVisibility(View.VISIBLE);
					adViewSmall.showAds(m_adSmall);
					
					// m_adHeight scales the 50-pixel banner by the shorter screen side over 320
					// with integer division: 480x320 gives 50 and 800x480 gives 75.
					m_adHeight = (50 * Math.min(GluUtil.getScreenHeight(), GluUtil.getScreenWidth())) / 320;
					
					// Only this state passes a nonzero adjust to the native code, and it passes
					// the unscaled 50 rather than m_adHeight.
					GluJNI.setHeightAdjust(50); // leave room for the small ad
				}
				break;
				
				case ADSTATE_AD_LARGE:
				{
					adViewSmall.setVisibility(View.GONE);
					adViewLarge.setVisibility(View.VISIBLE);
					adViewLarge.showAds(m_adLarge);
					
					// Same scaling for the 250-pixel ad: 480x320 gives 250 and 800x480 gives 375.
					m_adHeight = (250 * Math.min(GluUtil.getScreenHeight(), GluUtil.getScreenWidth())) / 320;
					
					GluJNI.setHeightAdjust(0);
				}
				break;
			}
			
			// Tell the native code the usable dimensions changed.
			if(type == ADSTATE_AD_SMALL || m_currentAdState == ADSTATE_AD_SMALL)
				GluJNI.systemEvent(GluJNI.SYSTEM_EVENT_DIMENSIONS_CHANGED);
			
			// Stored after the dimensions check so that the check can still see the state being
			// left.
			m_currentAdState = type;
			
			// Force a re-layout of the top-level view.
			topLevelView.forceLayout();
		}
	}
	
}
