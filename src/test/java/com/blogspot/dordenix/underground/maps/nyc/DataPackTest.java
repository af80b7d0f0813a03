/*
 * Checks under Robolectric that the packaged label, description, two drawables and the nyc XML
 * resource all load, and that the manifest installs StationsStatusesReceiver as an exported
 * provider for its authority.
 */
package com.blogspot.dordenix.underground.maps.nyc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.pm.ProviderInfo;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.xmlpull.v1.XmlPullParser;

@RunWith(RobolectricTestRunner.class)
public class DataPackTest
{
	@Test
	public void manifestAndResourcesInstallTheProvider() throws Exception
	{
		Application app = RuntimeEnvironment.getApplication();
		Resources res = app.getResources();

		assertEquals("NYC subway map", app.getString(R.string.app_label));
		assertEquals("New York City subway map data: stations under repair and line statuses", app.getString(R.string.app_desc));
		assertNotNull(res.getDrawable(R.drawable.icon2_map, null));
		assertNotNull(res.getDrawable(R.drawable.nyc, null));
		// The root element of the nyc XML resource must be "scheme".
		assertEquals("scheme", nextTag(res.getXml(R.xml.nyc)));

		// Returns null when no provider claims the authority, so the next line would then fail
		// with a NullPointerException.
		ProviderInfo info = app.getPackageManager().resolveContentProvider(StationsStatusesReceiver.AUTHORITY, 0);
		assertEquals(StationsStatusesReceiver.class.getName(), info.name);
		assertTrue(info.exported);
	}

	private static String nextTag(XmlResourceParser parser) throws Exception
	{
		// The empty body is intended: the condition itself advances the parser past the document
		// start and any text.
		while (parser.next() != XmlPullParser.START_TAG)
		{
		}
		return parser.getName();
	}
}
