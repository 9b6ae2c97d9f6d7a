/*
 * Prepares the application the way a device would before any test code runs. onCreate grants every
 * requested permission that UserStatusChecker.IsRuntime does not mark as runtime. It then
 * instantiates each content provider the package declares by reflection and attaches it to this
 * application.
 */
package com.selvotro.warspear;

import android.app.Application;
import android.content.ContentProvider;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;

import com.selvotro.utils.permissions.UserStatusChecker;

import org.robolectric.Shadows;

/**
 * The application as Android starts it, which Robolectric leaves to the test (robolectric.properties):
 * the install-time permissions the manifest asks for are granted (runtime ones wait for the user),
 * and the content providers it declares are created before the application runs.
 */
public class HostApplication extends Application
{
	@Override
	public void onCreate()
	{
		super.onCreate();
		try
		{
			for (String permission : getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions)
				if (!UserStatusChecker.IsRuntime(permission))
					Shadows.shadowOf(this).grantPermissions(permission);
			ProviderInfo[] providers = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_PROVIDERS).providers;
			// A package that declares no providers yields null here, not an empty array.
			if (providers != null)
				for (ProviderInfo info : providers)
					((ContentProvider) Class.forName(info.name).getDeclaredConstructor().newInstance()).attachInfo(this, info);
		}
		catch (Exception e)
		{
			// Any failure ends application start, including one while granting permissions, so no
			// test runs against a half-prepared app.
			throw new IllegalStateException("content providers could not be created", e);
		}
	}
}
