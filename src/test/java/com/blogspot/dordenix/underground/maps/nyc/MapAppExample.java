package com.blogspot.dordenix.underground.maps.nyc;

import android.database.Cursor;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The map app's part: asks Android for both URIs and prints what comes back. Run it as the
 * README says; surefire's default includes leave it out of the tests.
 */
@RunWith(RobolectricTestRunner.class)
public class MapAppExample
{
	@Test
	public void queryBothFeeds()
	{
		for (String path : new String[] {"badstations", "badlines"})
		{
			Uri uri = Uri.withAppendedPath(StationsStatusesReceiver.CONTENT_URI, path);
			System.out.println(uri);
			try (Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver().query(uri, null, null, null, null))
			{
				if (cursor == null || !cursor.moveToFirst())
				{
					System.out.println("  the query gave no cursor");
					continue;
				}
				for (int i = 0; i < cursor.getColumnCount(); i++)
				{
					System.out.println("  " + cursor.getColumnName(i) + " -> " + cursor.getString(i));
				}
			}
		}
	}
}
