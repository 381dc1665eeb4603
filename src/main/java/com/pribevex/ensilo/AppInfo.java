package com.pribevex.ensilo;

import android.content.pm.ApplicationInfo;
import android.graphics.drawable.Drawable;

import java.text.Collator;
import java.util.Comparator;

public class AppInfo
{
	public Drawable mIcon = null;
	public String mAppName = null;
	public String mAppPackage = null;

	/**
	 * Filter used to filter out applications based on some criteria.
	 */
	public interface AppFilter
	{
		void init();

		boolean filterApp(ApplicationInfo info);
	}

	/**
	 * Keeps apps the user installed, and system apps the user has updated.
	 */
	public static final AppFilter THIRD_PARTY_FILTER = new AppFilter()
	{
		@Override
		public void init()
		{
		}

		@Override
		public boolean filterApp(ApplicationInfo info)
		{
			if ((info.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0)
				return true;
			return (info.flags & ApplicationInfo.FLAG_SYSTEM) == 0;
		}
	};

	/**
	 * Sorts by the default locale's collation instead of raw character codes, so names follow the
	 * device language's order.
	 */
	public static final Comparator<AppInfo> ALPHA_COMPARATOR = new Comparator<AppInfo>()
	{
		private final Collator sCollator = Collator.getInstance();

		@Override
		public int compare(AppInfo object1, AppInfo object2)
		{
			return sCollator.compare(object1.mAppName, object2.mAppName);
		}
	};
}
