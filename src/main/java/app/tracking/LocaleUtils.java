/*
 * Applies the app's configured language to Android contexts and keeps track of the language and
 * locale applied last. applyLocale reads the language from settings and passes it to
 * updateContext. updateContext builds a Locale and sets it as the JVM default. It then updates the
 * configuration of the given context's resources, the system resources and the application
 * context's resources, and returns a context created from the new configuration. The static
 * currentLanguage and currentLocale fields are shared across calls, and the change checks use them
 * to decide whether work is redone and string caches are cleared.
 */
package app.tracking;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

import app.collect.FormatCache;
import app.log.DebugLog;
import app.prefs.AppSettings;
import app.prefs.Prefs;
import app.util.AppUtils;

import java.util.Locale;

import lib.sublimis.utils.MyUtils;

public class LocaleUtils
{
	/**
	 * Last values recorded by isLocaleChanged and isLanguageChanged; volatile so a write made on
	 * one thread is seen by the next check on another.
	 */
	protected static volatile Locale currentLocale = null;
	protected static volatile String currentLanguage = null;
	
	/**
	 * Captured once at class initialization, before updateContext can call Locale.setDefault, so
	 * it keeps the locale the process started with.
	 */
	protected static volatile Locale defaultLocale = Locale.getDefault();
	
	static
	{
		// Comparisons start from the startup locale, so a first setLocale call with that same
		// locale reports no change.
		currentLocale = defaultLocale;
	}
	
	
	/**
	 * Updates the context only when the language differs from the one recorded last or from the
	 * context's own locale, since preferNewConfig is false here.
	 */
	public static Context withLocale(Context base)
	{
    	return applyLocale(base, false);
    }
	
	public static Context applyLocale(Context base, boolean preferNewConfig)
    {
    	Context context = base;
    	
    	// Preferences are initialized from the incoming context before the app language is read
    	// from settings.
    	Prefs.initialize(base);
		
		String language = AppSettings.getAppLanguage();
		
		context = updateContext(context, language, preferNewConfig);
		
		// Runs after the context has been updated, whether or not the language changed.
		ActivityHelper.settings.apply();
		
		return context;
    }
    
    /**
     * Applies the language from settings to the context, then compares the given locale with the
     * one recorded last. The given locale is only compared and stored; the locale applied to the
     * context comes from settings. Returns true when the locale differs or is null.
     */
    public static boolean setLocale(Context context, Locale locale)
    {
    	Prefs.initialize(context);
    	
    	withLocale(context);
    	return isLocaleChanged(locale);
    }
    
    /**
     * A null language returns true and records nothing. Otherwise the language is compared with
     * the one recorded last and, if equal, also with the language of the context's first
     * configured locale, so a context created before the last change is still caught. The string
     * cache is cleared whenever a difference is found, and the language is recorded either way.
     */
    private static boolean isLanguageChanged(String language, Context context)
    {
    	boolean isChanged = true; 
    			
    	if(language != null)
    	{
    		isChanged = !MyUtils.isEqual(language, currentLanguage);
    		
    		if(isChanged)
    		{
    			AppUtils.clearStringCache();
    		}
    		
    		if(context != null)
    		{
    			// Additional check
		    	if(!isChanged)
		    	{
		    		Locale contextLocale = getContextLocale(context);
		    		if(contextLocale != null)
		    		{
		    			// Only language codes are compared: for language "en" and a context locale
		    			// of English (United States), both sides give "en" and no change is
		    			// reported.
		    			Locale locale = new Locale(language);
		        		isChanged = !contextLocale.getLanguage().equals(locale.getLanguage());
		        		
		        		if(isChanged)
		        		{
		        			AppUtils.clearStringCache();
		        		}
		    		}
		    	}
    		}
    		
	    	currentLanguage = language;
    	}
    	
    	return isChanged;
    }
    
    private static boolean isLocaleChanged(Locale locale)
    {
    	boolean isChanged = true; 	
    	
    	if(locale != null)
    	{
    		// A null currentLocale counts as a change; an equal locale leaves the cache alone but
    		// is still recorded.
    		isChanged = (currentLocale == null) || !locale.equals(currentLocale);
    		
    		if(isChanged)
    		{
    			AppUtils.clearStringCache();
    		}
    		
    		currentLocale = locale;
    	}
    	
    	return isChanged;
    }
    
    /**
     * Returns the first locale of the context's configuration, or null when the context is null or
     * the lookup throws; a thrown exception is logged.
     */
    public static Locale getContextLocale(Context context)
    {
        Locale locale = null;
        
		try
		{
			if(context != null)
			{
				locale = context.getResources().getConfiguration().getLocales().get(0);
			}
		}
		catch(Exception e)
		{
            DebugLog.logThrowable(e);
		}
		
		return locale;
    }

	/**
	 * Checks whether or not the given language is null/empty.  Returns the system default's language if necessary.
	 */
	public static String getLanguageOrDefault(String language) {
		// Falls back to the locale the process started with, not the last one applied by
		// updateContext through Locale.setDefault.
		String newLanguage = language;

		if(MyUtils.isNotEmpty(language) == false)
		{
			Locale locale = defaultLocale;
			if(locale != null)
			{
				newLanguage = locale.getLanguage();
			}
		}

		return newLanguage;
	}

    private static void setConfigLocale(Configuration config, Locale locale)
    {
        if(config != null)
        {
            config.setLocale(locale);
        }
    }

    /**
     * Returns the same context when context is null, or when the language is unchanged and
     * preferNewConfig is false. Otherwise it returns a context created from the updated
     * configuration; if a step fails part way, the original or partly updated context is returned.
     */
    public static Context updateContext(Context context, String language, boolean preferNewConfig) {
        if(context != null)
        {
            // A null or empty language becomes the startup locale's language, so the else branch
            // below is reached only if that is empty too.
            language = getLanguageOrDefault(language);

            if(isLanguageChanged(language, context) || preferNewConfig)
            {
                try
                {
                    Locale locale = null;
                    if(MyUtils.isNotEmpty(language))
                    {
                        // Region tags are split on a dash followed by an optional r: "en-rUS" and
                        // "en-US" both give language "en" and country "US". "en-" splits into one
                        // part, and the index error goes to the outer handler, which logs it and
                        // skips the cache clearing.
                        if(language.contains("-r") || language.contains("-"))
                        {
                            String[] languageParts = language.split("\\-(r)?");
                            locale = new Locale(languageParts[0], languageParts[1]);
                        }
                        else
                        {
                            locale = new Locale(language);
                        }
                    }
                    else
                    {
                        locale = defaultLocale;
                    }

                    if(locale != null)
                    {
                        // Changes the process-wide default locale, which affects formatting
                        // everywhere in the process.
                        Locale.setDefault(locale);

                        Context outContext = context;

                        boolean isOutContextUpdated = true;

                        Resources resources = context.getResources();
                        if(resources != null)
                        {
                            // A copy is edited so the resources' own Configuration object is not
                            // changed before updateConfiguration applies it.
                            Configuration currentConfig = new Configuration(resources.getConfiguration());
                            setConfigLocale(currentConfig, locale);
                            resources.updateConfiguration(currentConfig, resources.getDisplayMetrics());

                            if(isOutContextUpdated)
                            {
                                outContext = context.createConfigurationContext(currentConfig);
                            }
                        }
                        else
                        {
                            isOutContextUpdated = false;
                        }

                        try
                        {
                            // System resources are updated too; a failure here is only logged, and
                            // the application-context step still runs.
                            Configuration systemConfig = new Configuration(Resources.getSystem().getConfiguration());

                            setConfigLocale(systemConfig, locale);

                            Resources.getSystem().updateConfiguration(systemConfig, Resources.getSystem().getDisplayMetrics());
                        }
                        catch(Exception e)
                        {
                            DebugLog.logThrowable(e);
                        }

                        try
                        {
                            Context contextT = context.getApplicationContext();
                            if(contextT != null)
                            {
                                resources = contextT.getResources();
                                if(resources != null)
                                {
                                    Configuration currentConfig = new Configuration(resources.getConfiguration());
                                    setConfigLocale(currentConfig, locale);
                                    resources.updateConfiguration(currentConfig, resources.getDisplayMetrics());

                                    // The returned context is built from the application context's
                                    // configuration only when the given context had no resources.
                                    if(!isOutContextUpdated)
                                    {
                                        outContext = context.createConfigurationContext(currentConfig);
                                    }
                                }
                            }
                        }
                        catch(Exception e)
                        {
                            DebugLog.logThrowable(e);

                            // Caches are left as they are on this path
                            return outContext;
                        }

                        context = outContext;
                    }

                    // Clear string and format caches
                    AppUtils.clearStringCache();
                    FormatCache.clearCaches();
                }
                catch(Exception e)
                {
                    DebugLog.logThrowable(e);
                }
            }
        }

        return context;
    }
}
