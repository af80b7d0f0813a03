/*
 * Drives the StationsStatusesReceiver content provider against a loopback HTTP server whose
 * responses come from the feeds map, keyed by request path. Setup points the JVM's http.proxyHost
 * and http.proxyPort at that server, so plain-HTTP requests that follow those properties reach it
 * whatever host they name. Each test fills feeds, queries through the ContentResolver, and checks
 * column names and cell text. Stopping the server part-way through a test checks what the provider
 * returns when the fetch fails.
 */
package com.blogspot.dordenix.underground.maps.nyc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StationsStatusesReceiverTest
{
	/**
	 * The handler matches only the exact request path, so these must equal the paths the receiver
	 * asks for.
	 */
	private static final String STATIONS_PATH = "/developers/data/nyct/nyct_ene.xml";
	private static final String LINES_PATH = "/status/serviceStatus.txt";

	/**
	 * Filled by the test thread and read by the server's handler for each request.
	 */
	private final Map<String, String> feeds = new HashMap<String, String>();
	/**
	 * Snapshot taken before setup changes the proxy properties, and restored after each test so
	 * the proxy setting does not outlive the server.
	 */
	private final Properties savedProperties = (Properties)System.getProperties().clone();
	private HttpServer server;
	private ContentResolver resolver;

	@Before
	public void startFeedServer() throws Exception
	{
		// Port 0 lets the OS pick a free port, which is read back for the proxy setting below.
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", exchange -> {
			String body = feeds.get(exchange.getRequestURI().getPath());
			byte[] bytes = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
			// A length of -1 sends no body, so an unknown path gets an empty 404.
			exchange.sendResponseHeaders(body == null ? 404 : 200, bytes.length == 0 ? -1 : bytes.length);
			try (OutputStream out = exchange.getResponseBody())
			{
				out.write(bytes);
			}
		});
		server.start();
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
		resolver = RuntimeEnvironment.getApplication().getContentResolver();
	}

	@After
	public void stopFeedServer()
	{
		server.stop(0);
		// Puts back the properties saved before the proxy settings were made.
		System.setProperties(savedProperties);
	}

	@Test
	public void badStationsGivesOneColumnPerStation()
	{
		// Two stations give two columns, each named after its station and holding "Description:
		// StatusDetails".
		feeds.put(STATIONS_PATH, "<NYCOutageData>"
				+ station("Elevator 123 out", "Times Sq", "Out of service")
				+ station("Escalator repair", "Canal St", "Planned work")
				+ "</NYCOutageData>");

		try (Cursor cursor = query("badstations"))
		{
			assertEquals(2, cursor.getColumnCount());
			cursor.moveToFirst();
			assertEquals("Out of service: Elevator 123 out", cell(cursor, "Times Sq"));
			assertEquals("Planned work: Escalator repair", cell(cursor, "Canal St"));
		}

		// The second entry has no Station element, and the whole query is then expected to return
		// null rather than a partial cursor.
		feeds.put(STATIONS_PATH, "<NYCOutageData>" + station("Elevator out", "Times Sq", "Out of service")
				+ "<StationStatus StatusDetails=\"x\"><Status Description=\"y\"/></StationStatus></NYCOutageData>");
		assertNull(query("badstations"));

		// With the server gone the fetch fails; for badstations that also means a null cursor.
		server.stop(0);
		assertNull(query("badstations"));
	}

	@Test
	public void badLinesGivesTheLinesNotInGoodService()
	{
		// GOOD SERVICE is left out, and the other names expand per letter: NQR gives 3 columns,
		// SIR 1, 456 gives 4 with 6X, and 7 gives 2 with 7X, 10 in all.
		feeds.put(LINES_PATH, "<service><subway>"
				+ line("123", "GOOD SERVICE", "")
				+ line("NQR", "DELAYS", "<![CDATA[<b>Delays</b> on&nbsp;the__line&#8212;due\nto work, see http://mta.info/x]]>")
				+ line("SIR", "SUSPENDED", "<![CDATA[Trains run <i every 20 min]]>")
				+ line("456", "PLANNED WORK", "Weekend")
				+ line("7", "DELAYS", "Late")
				+ "</subway></service>");

		try (Cursor cursor = query("badlines"))
		{
			assertEquals(10, cursor.getColumnCount());
			cursor.moveToFirst();
			for (String name : new String[] {"nyc_N", "nyc_Q", "nyc_R"})
			{
				// Expected text has the markup and entities gone, "__" and the newline as spaces,
				// and no URL.
				assertEquals("DELAYS:  Delays on the line due to work, see ", cell(cursor, name));
			}
			// The unclosed "<i" is expected to remove everything from there to the end of the
			// text.
			assertEquals("SUSPENDED: Trains run  ", cell(cursor, "nyc_SIR"));
			for (String name : new String[] {"nyc_4", "nyc_5", "nyc_6", "nyc_6X"})
			{
				assertEquals("PLANNED WORK: Weekend", cell(cursor, name));
			}
			assertEquals("DELAYS: Late", cell(cursor, "nyc_7"));
			assertEquals("DELAYS: Late", cell(cursor, "nyc_7X"));
		}

		server.stop(0);
		// Unlike badstations, badlines still returns a cursor, with one ERROR column.
		try (Cursor cursor = query("badlines"))
		{
			assertEquals(1, cursor.getColumnCount());
			cursor.moveToFirst();
			assertEquals("No internet", cell(cursor, "ERROR"));
		}
	}

	@Test
	public void onlyTheTwoPathsAreKnown()
	{
		// Each known path reports its own item MIME type.
		assertEquals("vnd.android.cursor.item/vnd.nyc.badstations", resolver.getType(uri("badstations")));
		assertEquals("vnd.android.cursor.item/vnd.nyc.badlines", resolver.getType(uri("badlines")));

		// Both an unknown path and the bare CONTENT_URI must make query and getType throw
		// IllegalArgumentException.
		for (Uri unknown : new Uri[] {uri("goodlines"), StationsStatusesReceiver.CONTENT_URI})
		{
			try
			{
				resolver.query(unknown, null, null, null, null);
				fail("query " + unknown);
			}
			catch (IllegalArgumentException expected)
			{
			}
			try
			{
				resolver.getType(unknown);
				fail("getType " + unknown);
			}
			catch (IllegalArgumentException expected)
			{
			}
		}
	}

	private Cursor query(String path)
	{
		return resolver.query(uri(path), null, null, null, null);
	}

	private static Uri uri(String path)
	{
		return Uri.withAppendedPath(StationsStatusesReceiver.CONTENT_URI, path);
	}

	private static String cell(Cursor cursor, String column)
	{
		return cursor.getString(cursor.getColumnIndexOrThrow(column));
	}

	/**
	 * Builds one StationStatus element; its station name is what becomes the column name.
	 */
	private static String station(String details, String name, String description)
	{
		return "<StationStatus StatusDetails=\"" + details + "\"><Station Name=\"" + name
				+ "\"/><Status Description=\"" + description + "\"/></StationStatus>";
	}

	private static String line(String name, String status, String text)
	{
		return "<line><name>" + name + "</name><status>" + status + "</status><text>" + text + "</text></line>";
	}
}
