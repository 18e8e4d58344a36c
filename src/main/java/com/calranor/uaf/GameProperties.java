/*
 * Loads the raw game resource as a Java properties file once, at construction, and answers lookups
 * by key. The string, boolean and integer accessors all go through getProperty, and the public
 * constants are the keys they take. If loading throws, the table is set to null, so every later
 * lookup returns null, false or -1 instead of throwing.
 */
package com.calranor.uaf;

import android.content.Context;

import com.calranor.adventure.valiant_hearts_trial.R;

import java.io.InputStream;
import java.util.Properties;

final public class GameProperties
{    
	public static final String APP_NAME = "app_name";
    public static final String ADVERTISER_ID = "advertiser_ID";
    
    public static final String CONVERSION_KEY = "conversion_key";
    
    public static final String INFOBADGE_GOOGLE_PHONE  = "infobadge_google_phone";
    public static final String INFOBADGE_GOOGLE_TABLET = "infobadge_google_tablet";
    public static final String INFOBADGE_AMAZON = "infobadge_amazon";
    
    public static final String WEB_NEWS_GOOGLE_PHONE  = "web_news_google_phone";
    public static final String WEB_NEWS_GOOGLE_TABLET = "web_news_google_tablet";
    public static final String WEB_NEWS_AMAZON = "web_news_amazon";
    
    public static final String URGENT_NEWS_GOOGLE_PHONE  = "urgent_news_google_phone";
    public static final String URGENT_NEWS_GOOGLE_TABLET = "urgent_news_google_tablet";
    public static final String URGENT_NEWS_AMAZON = "urgent_news_amazon";
    
    
    public static final String DAYS_UNTIL_PROMPT = "days_until_prompt";
    public static final String LAUNCHES_UNTIL_PROMPT = "launches_until_prompt";
    
    public static final String SHOW_DBG_INFO = "show_dbg_info.enable";
    
    public static final String GET_MORE_GAMES_NAME = "get_more_games.enable";
    
    public static final String FACEBOOK_POST_NAME = "facebook_post.enable";
    
    public static final String ANALYTICS_NAME = "analytics.enable";
    public static final String ANALYTICS_ID_NAME = "analytics.id";
    
    public static final String PLAY_LICENSING_NAME = "play_licensing.enable";
    
    public static final String AMAZON_VERSION_NAME = "amazon_version.enable";
    
    public static final String FULL_VERSION_NAME = "full_version.enable";
    
    public static final String MOBILEAPPTRACKER_NAME = "mobileapptracker.enable";
    
    public static final String MAGNET_NAME = "magnet.enable";
    
    public static final String PUSHWOOSH_NAME = "pushwoosh.enable";
    
    public static final String SOFTWARE_NOTIFICATION_SYSTEM_NAME = "software_notification_system.enable";
    
    public static final String THIRD_PARTY_OFFERWAL_NAME = "third_party_offerwall.enable";
    
    public static final String MAIN_PACKAGE_NAME_NAME = "package.ww1.name";
    public static final String MAIN_PACKAGE_FILE_NAME = "package.ww1.filename";
    public static final String MAIN_PACKAGE_FILE_MD5  = "package.ww1.md5";
    public static final String MAIN_PACKAGE_SIZE_NAME = "package.ww1.filesize";
    public static final String MAIN_PACKAGE_URL_NAME  = "package.ww1.url";
    
	/**
	 * Null only after a failed load in the constructor; getProperty checks for this before each
	 * lookup.
	 */
	private Properties properties = new Properties();
	
	public GameProperties(Context context)
	{
		try
        {  
            InputStream rawResource = context.getResources().openRawResource(R.raw.game);  
            this.properties.load(rawResource);
            rawResource.close();
        }
        catch (Exception e)
        {  
        	// Properties.load may have stored some entries before it threw; dropping the whole
        	// table keeps a half-read file from being served.
        	this.properties = null;
            e.printStackTrace();  
        } 		
	}
	
	public final String getProperty(String name)
	{	
		String ret = null;
		
		// With no table, every key reads as missing, the same as a key absent from the file.
		if (this.properties != null)
		{
			ret = this.properties.getProperty(name);
		}
			
		return ret;
	}
	
	public final boolean getBooleanProperty(String name)
	{
		String val = getProperty(name);
		
		boolean ret = false;
		
		if (val != null)
		{
			// Boolean.valueOf yields true only for "true" in any letter case, so values such as
			// "yes" or "1" read as false.
			ret = Boolean.valueOf(val);			
		}
		
		return ret;
	}
	
	public final int getIntegerProperty(String name)
	{
		String val = getProperty(name);
		
		// -1 stands for a missing key or a failed load, so a stored "-1" cannot be told apart from
		// either.
		int ret = -1;
		
		if (val != null)
		{
			// Unlike a missing key, text such as "ten" makes Integer.valueOf throw
			// NumberFormatException, which reaches the caller.
			ret = Integer.valueOf(val);			
		}
		
		return ret;
	}
}
