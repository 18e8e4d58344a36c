/*
 * Picks the set of cross-promotion ids that matches the device kind and starts the promotion
 * library with that set's info badge id. The web news and urgent news ids are kept for the two
 * show methods. initMagnetCrosspromo must run before instance is used, because within this class
 * it is the only place instance is set.
 */
package com.calranor.uaf.crosspromo;

import android.content.res.Configuration;

import com.calranor.crosspromotion.CrossPromotionWrapper;
import com.calranor.uaf.GameActivity;
import com.calranor.uaf.GameProperties;

/**
 * The cross-promotion (Magnet) of this device type: the info badge, web news and urgent news ids
 * that game.properties gives for a Google phone, a Google tablet or an Amazon device.
 */
public class CrosspromoHandler
{
	public static CrosspromoHandler instance = null;

	private final String mWebNewsId;
	private final String mUrgentNewsId;

	private CrosspromoHandler(GameActivity activity)
	{
		GameProperties properties = new GameProperties(activity);
		String infoBadge, webNews, urgentNews;
		// The Amazon flag is checked before screen size, so a large Amazon tablet still gets the
		// Amazon ids.
		if (properties.getBooleanProperty(GameProperties.AMAZON_VERSION_NAME))
		{
			infoBadge = GameProperties.INFOBADGE_AMAZON;
			webNews = GameProperties.WEB_NEWS_AMAZON;
			urgentNews = GameProperties.URGENT_NEWS_AMAZON;
		}
		else if ((activity.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
				>= Configuration.SCREENLAYOUT_SIZE_LARGE)
		{
			// The masked size class is compared by value, so LARGE and XLARGE count as a tablet,
			// while SMALL, NORMAL and UNDEFINED fall through to the phone ids.
			infoBadge = GameProperties.INFOBADGE_GOOGLE_TABLET;
			webNews = GameProperties.WEB_NEWS_GOOGLE_TABLET;
			urgentNews = GameProperties.URGENT_NEWS_GOOGLE_TABLET;
		}
		else
		{
			infoBadge = GameProperties.INFOBADGE_GOOGLE_PHONE;
			webNews = GameProperties.WEB_NEWS_GOOGLE_PHONE;
			urgentNews = GameProperties.URGENT_NEWS_GOOGLE_PHONE;
		}
		mWebNewsId = properties.getProperty(webNews);
		mUrgentNewsId = properties.getProperty(urgentNews);
		CrossPromotionWrapper.init(activity, properties.getProperty(infoBadge));
	}

	public static void initMagnetCrosspromo(GameActivity activity)
	{
		// Each call builds a new handler, initialises the library again and replaces the previous
		// instance.
		instance = new CrosspromoHandler(activity);
	}

	public void showWebNewsDlg()
	{
		CrossPromotionWrapper.showWebNews(mWebNewsId);
	}

	public void showUrgentNewsDlg()
	{
		CrossPromotionWrapper.showUrgentNews(mUrgentNewsId);
	}
}
