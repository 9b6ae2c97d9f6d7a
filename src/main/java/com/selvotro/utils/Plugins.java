/*
 * Detects at run time which optional integration classes are packaged in the app by probing fully
 * qualified class names. ClassName holds the names to probe, and IsAvailable turns each name into
 * a boolean through isClassAvailable, which tries Class.forName and maps ClassNotFoundException to
 * false. Each flag is computed once, when IsAvailable is first initialized, and stays fixed for
 * the life of the process. Cloud messaging chooses between two implementation names, and the
 * Google save and achievement flags also require the Google API helper class to be present.
 */
package com.selvotro.utils;

@SuppressWarnings({"unused", "WeakerAccess", "SimplifiableIfStatement"})
public final class Plugins
{
	// Class names probed by IsAvailable; all entries are public except GCM and FCM, which exist
	// only to resolve CLOUD_MESSAGING.
	public static class ClassName
	{
		public static final String APPODEAL     = "com.selvotro.warspear.appodeal.Implementation";
		public static final String CRASHLYTICS  = "com.selvotro.warspear.crashlytics.CrashlyticsService";
		public static final String FACEBOOK_EVENTS = "com.selvotro.warspear.FacebookAppEventsLogger";
		public static final String APPS_FLYER = "com.selvotro.warspear.appsflyer.Implementation";
		public static final String YANDEX_APP_METRICA = "com.selvotro.yandex.YandexAppMetrica";
		public static final String GOOGLE_IN_APP_REVIEW = "com.selvotro.warspear.inappreview.Implementation";
		public static final String FYBER        = "com.selvotro.warspear.FyberImpl";
		public static final String TAPJOY       = "com.selvotro.warspear.OfferwallTapJoy";
		public static final String FORTUMO      = "com.selvotro.warspear.fortumo.PurchasesFortumo";
		public static final String SAMSUNG_PAYMENT = "com.selvotro.warspear.PurchasesSamsung";
		
		public static final String GOOGLEPLAY   = "com.selvotro.warspear.market.GooglePlay";
		public static final String AMAZON       = "com.selvotro.warspear.amazon.AmazonMarket";
		public static final String YANDEX_STORE = "com.selvotro.warspear.market.YandexStore";
		public static final String HUAWEI       = "com.selvotro.warspear.huawei.HuaweiMarket";
		public static final String IFREESMS     = "com.selvotro.warspear.IfreeSmsProcessor";
		
		public static final String HUAWEI_API_HELPER  = "com.selvotro.warspear.huawei.HuaweiApiHelper";
		public static final String GOOGLE_API_HELPER  = "com.selvotro.google.GoogleApiHelper";
		public static final String GOOGLE_CLOUD_SAVES = "com.selvotro.warspear.GoogleSaveGame";
		public static final String GOOGLE_ACHIEVEMENTS = "com.selvotro.warspear.GoogleAchievements";
		
		public static final String SAMSUNG_MULTIWINDOW  = "com.selvotro.warspear.SamsungMultiWindow";
		
		/**
		 * The two candidates for cloud messaging, readable from IsAvailable because nested classes
		 * share access to private members of the enclosing class.
		 */
		private static final String GCM                 = "com.selvotro.warspear.GCMRegistrationService";
		private static final String FCM                 = "com.selvotro.warspear.fcm.Implementation";
		/**
		 * Evaluated in ClassName's static initializer: if the GCM class loads, the GCM name is
		 * used, otherwise the FCM name, even when FCM is absent too, so this is never null and
		 * IsAvailable.CLOUD_MESSAGING must be checked before loading it.
		 */
		public static final String CLOUD_MESSAGING      = !isClassAvailable(GCM) ? FCM : GCM;
		
		public static final String HUAWEI_PUSH_MESSAGING = "com.selvotro.warspear.huawei.HuaweiPushImplementation";
		
		public static final String FACEBOOK     = "com.selvotro.warspear.FacebookImplementation";
		public static final String VKONTAKTE    = "com.selvotro.warspear.VkontakteImplementation";
		public static final String YANDEX       = "com.selvotro.warspear.YandexImplementation";
	}
	
	// Static fields initialize in textual order on first access to IsAvailable, each running one
	// or two probes, so the first read of any flag pays for probing every class listed here.
	public static class IsAvailable
	{
		/**
		 * Because Class.forName(String) also initializes the class it loads, this probe runs the
		 * static initializer of each present plugin class.
		 */
		public static final boolean CRASHLYTICS           = isCrashlytics();
		public static final boolean FACEBOOK_EVENTS       = isFacebookEvents();
		public static final boolean APPS_FLYER            = isAppsFlyer();
		public static final boolean YANDEX_APP_METRICA    = isYandexAppMetrica();
		public static final boolean GOOGLE_IN_APP_REVIEW  = isGoogleInAppReview();
		public static final boolean FYBER                 = isFyber();
		public static final boolean TAPJOY                = isTapjoy();
		public static final boolean FORTUMO               = isFortumo();
		public static final boolean APPODEAL              = isAppodeal();
		public static final boolean SAMSUNG_PAYMENT       = isSamsungPayment();
		
		public static final boolean GOOGLEPLAY            = isGoogleplay();
		public static final boolean AMAZON                = isAmazon();
		public static final boolean YANDEX_STORE          = isYandexStore();
		public static final boolean HUAWEI                = isHuawei();
		public static final boolean IFREESMS              = isIfreesms();
		
		public static final boolean HUAWEI_API_HELPER     = isHuaweiApiHelper();
		public static final boolean GOOGLE_API_HELPER     = isGoogleApiHelper();
		public static final boolean SAMSUNG_MULTIWINDOW   = isSamsungMultiWindow();
		
		public static final boolean CLOUD_MESSAGING       = isCloudMessaging();
		public static final boolean HUAWEI_PUSH_MESSAGING = isHuaweiPushMessaging();
		
		public static final boolean FACEBOOK              = isFacebook();
		public static final boolean VKONTAKTE             = isVkontakte();
		public static final boolean YANDEX                = isYandex();
		public static final boolean GOOGLE_CLOUD_SAVES    = isGoogleCloudSaves();
		public static final boolean GOOGLE_ACHIEVEMENTS   = isGoogleAchievements();
		
		private static boolean isCrashlytics()           {return isClassAvailable(ClassName.CRASHLYTICS);}
		private static boolean isFacebookEvents()        {if(isClassAvailable(ClassName.FACEBOOK_EVENTS)) return true; return false;}
		private static boolean isAppsFlyer()             {return isClassAvailable(ClassName.APPS_FLYER);}
		private static boolean isYandexAppMetrica()      {return isClassAvailable(ClassName.YANDEX_APP_METRICA);}
		private static boolean isGoogleInAppReview()     {return isClassAvailable(ClassName.GOOGLE_IN_APP_REVIEW);}
		private static boolean isFyber()                 {return isClassAvailable(ClassName.FYBER);}
		private static boolean isTapjoy()                {return isClassAvailable(ClassName.TAPJOY);}
		private static boolean isFortumo()               {return isClassAvailable(ClassName.FORTUMO);}
		private static boolean isSamsungPayment()        {return isClassAvailable(ClassName.SAMSUNG_PAYMENT);}
		private static boolean isGoogleplay()            {return isClassAvailable(ClassName.GOOGLEPLAY);}
		private static boolean isAmazon()                {return isClassAvailable(ClassName.AMAZON);}
		private static boolean isYandexStore()           {return isClassAvailable(ClassName.YANDEX_STORE);}
		private static boolean isHuawei()                {return isClassAvailable(ClassName.HUAWEI);}
		private static boolean isIfreesms()              {return isClassAvailable(ClassName.IFREESMS);}
		private static boolean isAppodeal()              {return isClassAvailable(ClassName.APPODEAL);}
		private static boolean isHuaweiApiHelper()       {return isClassAvailable(ClassName.HUAWEI_API_HELPER);}
		private static boolean isGoogleApiHelper()       {return isClassAvailable(ClassName.GOOGLE_API_HELPER);}
		private static boolean isSamsungMultiWindow()    {return isClassAvailable(ClassName.SAMSUNG_MULTIWINDOW);}
		/**
		 * True when either candidate is present, with GCM checked first to match the name
		 * ClassName.CLOUD_MESSAGING resolves to.
		 */
		private static boolean isCloudMessaging()        {if(isClassAvailable(ClassName.GCM)) return true; return isClassAvailable(ClassName.FCM);}
		private static boolean isHuaweiPushMessaging()   {return isClassAvailable(ClassName.HUAWEI_PUSH_MESSAGING);}
		private static boolean isFacebook()              {if(isClassAvailable(ClassName.FACEBOOK)) return true; return false;}
		private static boolean isVkontakte()             {return isClassAvailable(ClassName.VKONTAKTE);}
		private static boolean isYandex()                {return isClassAvailable(ClassName.YANDEX);}
		/**
		 * Short-circuits: when the helper class is missing, the cloud save class is not probed at
		 * all; the helper probe is repeated here rather than read from GOOGLE_API_HELPER.
		 */
		private static boolean isGoogleCloudSaves()      {return isGoogleApiHelper() && isClassAvailable(ClassName.GOOGLE_CLOUD_SAVES);}
		private static boolean isGoogleAchievements()    {return isGoogleApiHelper() && isClassAvailable(ClassName.GOOGLE_ACHIEVEMENTS);}
	}
	
	// Only ClassNotFoundException is caught; errors such as ExceptionInInitializerError or
	// LinkageError from the probed class propagate out of the static initializer that asked.
	private static boolean isClassAvailable(String className)
	{
		try
		{
			// Loads through the class loader of Plugins, so a class present only in another loader
			// reports false.
			Class.forName(className);
			return true;
		}
		catch(ClassNotFoundException e)
		{
			return false;
		}
	}
}
