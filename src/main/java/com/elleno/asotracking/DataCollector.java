/*
 * Gathers device, app, locale and advertising details into a string map, then turns that map plus
 * an event's parameters into a tracking request URL. collectData first obtains the advertising
 * configuration asynchronously and runs the didGetAdvertisingConfiguration hook. It then builds
 * the map with collectedData and hands it to the caller's Callback. buildURL later reads that map
 * back from the event, so the keys written here must match the URLKey names it iterates.
 * Subclasses reach the shared context and managers through the protected accessors.
 */
package com.elleno.asotracking;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import com.elleno.asotracking.EllenoEvent.Parameter;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

class DataCollector 
{	
	protected static final String ELLENO_ENDPOINT_1 = "https://a.elleno.com/";
	
	private final Context mApplicationContext;
	private final EllenoDeviceSettingsManager mDeviceSettingsManager;
	private final EllenoConfigurationManager mConfigurationManager;
	private boolean mTestHasBeenReset = false;
	
	DataCollector(Context context, EllenoConfigurationManager configurationManager, EllenoDeviceSettingsManager deviceSettingsManager)
	{
		mConfigurationManager = configurationManager;
		// The configuration is refreshed with the caller's context first, so later reads such as
		// the attribution check see current values.
		mConfigurationManager.updateConfiguration(context);
		// Only the application context is stored, so an Activity passed in is not held by this
		// field.
		mApplicationContext = context.getApplicationContext();
		mDeviceSettingsManager = deviceSettingsManager;
	}	
	
	void collectData(final Callback callback)
	{
		// Without a context, the callback gets an empty map synchronously, before this method
		// returns. Otherwise it is called later, from the advertising configuration callback.
		if ( mApplicationContext == null )
		{
			callback.didCollectData(new HashMap<String, String>());
			return;
		}
		
        EllenoAdvertisingConfiguration.create(mApplicationContext, new EllenoAdvertisingConfiguration.Callback() {
            @Override
            protected void didRetrieveAdvertisingConfiguration(EllenoAdvertisingConfiguration value) {
                // Once the reset flag is set, the result is dropped and the callback is not
                // invoked.
                if ( mTestHasBeenReset == true ) {
                    return;
                }
                
                didGetAdvertisingConfiguration(value);
                
                Map <String, String> results = null;
                
                // The finally block hands the callback a map even if collectedData threw, using an
                // empty map in that case; the exception still propagates after the callback
                // returns.
                try {
                    results = collectedData(value);
                } finally {
                    if ( results == null ) {
                        results = new HashMap<String, String>();
                    }
                    
                    callback.didCollectData(results);
                }
            }
        });
		
	}
	
	protected Map <String, String> collectedData(EllenoAdvertisingConfiguration advertisingConfiguration)
	{
		Map <String, String> results = new HashMap<String, String>();
        results.put(URLKey.appid.toString(), mApplicationContext.getPackageName());
        
        // The advertising id and its flag are added only when the Play library is present and
        // services are available. a_enabled is the inverse of limitAdTracking, so "1" means
        // tracking is allowed.
        if (advertisingConfiguration.isGooglePlayLibraryPresent() && advertisingConfiguration.isGooglePlayServicesAvailable())
        {
            results.put(URLKey.a_id.toString(), advertisingConfiguration.getAdvertisingIdentifier());
            results.put(URLKey.a_enabled.toString(), advertisingConfiguration.limitAdTracking() ? "0" : "1");            
        }
        
        // Exactly one of deviceiddisabled or deviceid is written, depending on the settings
        // manager.
        if (  mDeviceSettingsManager.getDisableGetDeviceId() )
        {
            results.put(URLKey.deviceiddisabled.toString(), "1");
        }
        else
        {
            results.put(URLKey.deviceid.toString(), EllenoDeviceSettingsManager.getDeviceId(mApplicationContext));       
        }
        
        results.put(URLKey.udid.toString(), EllenoDeviceSettingsManager.getAndroidId(mApplicationContext));
        results.put(URLKey.device.toString(), Build.MODEL);
                
        String clientId = mDeviceSettingsManager.getClientId();
        
        // An empty client id is left out rather than sent as an empty value.
        if ( clientId.length() > 0 )
        {
        	results.put(URLKey.clientid.toString(), clientId);
        }
        
        // The attribution id is read only when the configuration enables it, and it is skipped
        // when the lookup returns null.
        if ( mConfigurationManager.getEllenoConfiguration().isFacebookAttributionEnabled() )
        {
	        String attribution = FacebookAttribution.getAttributionId(mApplicationContext);
	        
	        if ( attribution != null )
	        {
	            results.put(URLKey.fb_id.toString(), attribution);
	        }
        }
        
        String packageName = mApplicationContext.getPackageName();

        // A failed package lookup loses only app_version and app_name; collection continues with
        // the fields below.
        try
        {
            PackageManager packageManager = mApplicationContext.getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageInfo(packageName, 0);
            results.put(URLKey.app_version.toString(), packageInfo.versionName);
            
            ApplicationInfo applicationInfo = packageManager.getApplicationInfo(packageName, 0);
            CharSequence applicationName = applicationInfo.loadLabel(packageManager);
            
            if ( applicationName != null )
            {
            	results.put(URLKey.app_name.toString(), applicationName.toString());
            }
        }
        catch ( PackageManager.NameNotFoundException exception)
        {
            Log.e("EllenoTracking", "Could not access package: " + packageName);
        }
        catch ( Exception exception )
        {
            Log.e("EllenoTracking", "Unexpected exception", exception);
        }
        
        results.put(URLKey.system_version.toString(), Build.VERSION.RELEASE);
        results.put(URLKey.system_name.toString(), Build.PRODUCT);
        Locale l = mApplicationContext.getResources().getConfiguration().locale;
        results.put(URLKey.country.toString(), l.getCountry());
        results.put(URLKey.lang.toString(), l.getLanguage());
        results.put(URLKey.timezone.toString(), TimeZone.getDefault().getDisplayName());
        // Raw offset in seconds, without daylight saving: a zone at UTC+2 gives 7200000 ms, which
        // is sent as "7200".
        results.put(URLKey.gmtoffset.toString(), "" + (TimeZone.getDefault().getRawOffset() / 1000));
        
        // Sent as "1" or "0", taken from the settings manager.
        results.put(URLKey.app_tracking_enabled.toString(), mDeviceSettingsManager.isAppTrackingEnabled() ? "1" : "0");
        return results;
	}
	
	/**
	 * Builds the query from three groups in a fixed order. Collected fields come first, in URLKey
	 * declaration order, then the partner event parameters in array order, then
	 * app_tracking_enabled. Returns null if the resulting string is not a valid URL.
	 */
	protected URL buildURL(EllenoEvent event)
	{
        Map<String, String> eventParameters = event.getParameters();
        Map<String, String> collectedData = event.getCollectedData();
        
        String eventToReport = eventParameters.get(Parameter.EVENT.keyString());
        
        Parameter[] partnerParameters = new Parameter[] { 
            Parameter.EVENT, 
            Parameter.USERNAME, 
            Parameter.TVALUE, 
            Parameter.FVALUE, 
            Parameter.IVALUE,
            Parameter.PURCHASE_RECEIPT_DATA
        };

        EllenoTrackingManager.logDebug("Event: " + eventToReport);

        URLParameters urlParameters = new URLParameters();
        
        // app_tracking_enabled is skipped here and appended last
        for( URLKey key : URLKey.values() )
        {
        	String keyString = key.toString();
        	
            // The collected data may be null; in that case only event parameters reach the query.
            if (keyString != URLKey.app_tracking_enabled.toString() && collectedData != null )
            {
        	    String value = collectedData.get(keyString);
        	
        	    if ( value != null )
        	    {
        	        safelyAddParameter(urlParameters, keyString, value);
        	    }
            }
        }

        for ( Parameter partnerParameter : partnerParameters )
        {
            // Parameters that the event does not have are left out entirely.
            String parameterValue = eventParameters.get(partnerParameter.keyString());
            
            if (parameterValue != null)
            {
                safelyAddParameter(urlParameters, partnerParameter.keyString(),parameterValue);
            }
        }
        
        if ( collectedData != null )
        {
        	if ( collectedData.containsKey(URLKey.app_tracking_enabled.toString()) ) {
        		safelyAddParameter(urlParameters, URLKey.app_tracking_enabled.toString(), collectedData.get(URLKey.app_tracking_enabled.toString()));
        	}
        }
        
        URL result = null;
        
        try
        {
            // The URL is the endpoint, then a fixed numeric segment, the platform, the package
            // name and the event route, followed by the query string.
            String trackingURL = ELLENO_ENDPOINT_1 
                    + "50024/android/"
                    + mApplicationContext.getPackageName() + "/event?" + urlParameters.queryString();
            
            result = new URL(trackingURL);
        }
        catch ( MalformedURLException exception )
        {
            Log.e("EllenoTracking", "Problem creating URL", exception);
            return null;
        }

        return result;
	}
	
	/**
	 * A pair that fails to encode is logged and dropped, so the URL is still built from the
	 * remaining pairs.
	 */
	protected static void safelyAddParameter(URLParameters parameters, String key, String value)
	{
	    try
        {
            parameters.add(key, value);
        }
        catch (UnsupportedEncodingException exception)
        {
            Log.e("EllenoTracking","Problem creating URL query key: " + key + " value:" + value, exception);
        }
	}
	
	/**
	 * Empty hook, called with the configuration before the map is built; subclasses can override
	 * it.
	 */
	protected void didGetAdvertisingConfiguration(EllenoAdvertisingConfiguration advertisingConfiguration) { }

    protected Context context() { return mApplicationContext; }
    
    protected EllenoDeviceSettingsManager deviceSettingsManager() { return mDeviceSettingsManager; }

    protected EllenoConfigurationManager configurationManager() { return mConfigurationManager; }
    
    /**
     * Constant names are sent verbatim as query keys. Their declaration order sets the order of
     * the collected fields in the query, so renaming or reordering them changes the request.
     */
    private enum URLKey
    {
    	appid,
    	a_id,
    	a_enabled,
    	deviceiddisabled,
    	deviceid,
    	udid,
    	device,
    	clientid,
    	fb_id,
    	app_version,
    	app_name,
    	system_version,
    	system_name,
    	country,
    	lang,
    	timezone,
    	gmtoffset,
    	app_tracking_enabled
    }

    /**
     * Receives the collected map; the calls in collectData always pass a non-null map.
     */
    abstract static class Callback 
    {
    	abstract void didCollectData(Map <String, String> data);
    }
}
