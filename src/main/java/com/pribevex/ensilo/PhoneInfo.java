/*
 * Holds one contact's display name and phone number, with a comparator that orders entries by name
 * using the default locale's collation rules; the nested filter interface declares a setup call
 * and a per-application test.
 */
package com.pribevex.ensilo;

import android.content.pm.ApplicationInfo;

import java.text.Collator;
import java.util.Comparator;

public class PhoneInfo
{
	public String name = null;
	public String number = null;

	/**
	 * Filter used to filter out applications based on some criteria.
	 */
	public interface AppFilter
	{
		void init();

		boolean filterApp(ApplicationInfo info);
	}

	public static final Comparator<PhoneInfo> ALPHA_COMPARATOR = new Comparator<PhoneInfo>()
	{
		private final Collator sCollator = Collator.getInstance();

		@Override
		public int compare(PhoneInfo object1, PhoneInfo object2)
		{
			return sCollator.compare(object1.name, object2.name);
		}
	};
}
