/*
 * Serves live New York transit disruption data as a read-only content provider. A query on the
 * "badstations" or "badlines" path downloads and parses an XML feed on the calling thread. It
 * builds a map from a station name or line key to a "status: text" string, and returns that map as
 * a one-row cursor whose column names are the map's keys. Nothing is cached between calls, so
 * every query fetches again. An unmatched URI makes query and getType throw
 * IllegalArgumentException, and the write methods change nothing.
 */
package com.blogspot.dordenix.underground.maps.nyc;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.io.InputStream;
import java.io.StringReader;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

public final class StationsStatusesReceiver extends ContentProvider
{			
	/**
	 * Both the matcher patterns and CONTENT_URI are built from this value, so clients append
	 * "badstations" or "badlines" to CONTENT_URI.
	 */
	public static final String AUTHORITY = "com.blogspot.dordenix.underground.maps.nyc.StationsStatusesReceiver"; 
	
	public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY);
	
	/**
	 * Read by getProblemsStationsMap, which expects StationStatus elements that each have a
	 * Station child and a Status child.
	 */
	private static final String STATIONS_REPAIR_URL = "http://mta.info/developers/data/nyct/nyct_ene.xml";

	/**
	 * Despite the .txt ending, getProblemsLinesMap parses this feed as XML and expects a subway
	 * element containing line elements.
	 */
	private static final String LINES_STATUSES_URL = "http://mta.info/status/serviceStatus.txt";
	
	/**
	 * Applied first to each line's text: it deletes from the first "http" onward, up to any
	 * occurrence of the one excluded character, so a link and everything after it become a single
	 * space.
	 */
	private static final Pattern LINK_TO_END = Pattern.compile("http[^Щ]*"); 
	/**
	 * The lazy match removes "<b>Delays</b>" tag by tag instead of removing everything between the
	 * first "<" and the last ">".
	 */
	private static final Pattern TAGS = Pattern.compile("<.+?>");
	private static final Pattern NEWLINES = Pattern.compile("\\n"); 
	private static final Pattern NON_BREAKING_SPACES = Pattern.compile("&nbsp;");
	private static final Pattern UNDERSCORES = Pattern.compile("_+");	
	/**
	 * Removes numeric character references such as "&#8212;" outright rather than decoding them.
	 */
	private static final Pattern NUMERIC_ENTITIES = Pattern.compile("&#\\d+;");	
	/**
	 * Runs after the replacements that insert spaces, so "A&nbsp;&nbsp;B" becomes "A  B" and then
	 * "A B".
	 */
	private static final Pattern SPACE_RUNS = Pattern.compile("\\s{2,1000}");	
	/**
	 * Applied last, after TAGS has removed closed tags, so only a "<" that never closed cuts away
	 * the rest of the text.
	 */
	private static final Pattern UNCLOSED_TAG = Pattern.compile("<[^Ы]*");
		
	/**
	 * Maps the two paths to the codes below; any other URI gives NO_MATCH, which reaches the
	 * default branch in query and getType.
	 */
	private static final UriMatcher sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH); 
		
	
	private static final int BAD_STATIONS = 1;
	private static final int BAD_LINES = 2; 

	static
	{		
		sUriMatcher.addURI(AUTHORITY, "badstations", BAD_STATIONS); 
		sUriMatcher.addURI(AUTHORITY, "badlines", BAD_LINES);		
	}	

	/**
	 * Reported by getType; the item subtype fits because query returns at most one row.
	 */
	private static final String CONTENT_TYPE_BAD_STATIONS = "vnd.android.cursor.item/vnd.nyc.badstations";
	private static final String CONTENT_TYPE_BAD_LINES = "vnd.android.cursor.item/vnd.nyc.badlines";
	
	// Resolves every external entity to empty content so remote documents cannot pull in other resources
	private static final EntityResolver NO_EXTERNAL_ENTITIES = new EntityResolver()
	{
		@Override
		public InputSource resolveEntity(String publicId, String systemId)
		{
			return new InputSource(new StringReader(""));
		}
	};
		
	
	public StationsStatusesReceiver()
	{					
		
	}

	
	/**
	 * There is nothing to prepare, because no database or cache exists and each query reads the
	 * network anew.
	 */
	@Override
	public boolean onCreate() 
	{			
		return true;
	}

	
	@Override
	public Cursor query(Uri uri, String[] projection, String selection,	String[] selectionArgs, String sortOrder) 
	{
		// Stays null, and is returned as null, when the fetch yields an empty map; for stations
		// this covers every failure.
		MatrixCursor cursor = null;
		
		switch (sUriMatcher.match(uri))  
	    { 	
	    	case BAD_STATIONS:	    		
	    		Map<String, String> map = getProblemsStationsMap();
	    		
	    		if (map != null && !map.isEmpty())
	    		{
	    			// Keys become column names and values fill the single row. Both arrays come
	    			// from the same unchanged map, so column i holds the value of key i; for
	    			// example, {"nyc_A": "DELAYS: ..."} gives one column named nyc_A.
	    			Object[] o = map.keySet().toArray();
	    			
	    			String[] arr = new String[o.length];
	    			
	    			int i = -1;
	    			
	    			for (Object s : o)
	    			{
	    				arr[++i] = (String)s;
	    			}
	    			
	    			cursor = new MatrixCursor(arr, 1);
	    			
	    			cursor.addRow(map.values().toArray());	    			
	    		}	    		 	    		
	    	   	break;    
	    	// Unlike stations, a failed fetch here yields {"ERROR": "No internet"}, so the caller
	    	// gets a one-column cursor named ERROR instead of null.
	    	case BAD_LINES: 	    		
	    		map = getProblemsLinesMap();
		    			    		
	    		if (map != null && !map.isEmpty())
	    		{
	    			Object[] o = map.keySet().toArray();
	    			
	    			String[] arr = new String[o.length];
	    			
	    			int i = -1;
	    			
	    			for (Object s : o)
	    			{
	    				arr[++i] = (String)s;
	    			}
	    			
	    			cursor = new MatrixCursor(arr, 1);
	    			
	    			cursor.addRow(map.values().toArray());	    			
	    		}	    		
	    		break;
	    	default:  
	            throw new IllegalArgumentException("Unknown URI: " + uri.toString());  
		}	
		
		return cursor;
	}

	

	@Override
	public String getType(Uri uri) 
	{
		String type = null;
		
		switch (sUriMatcher.match(uri)) 
		{ 
			case BAD_STATIONS: 
		    	 type = CONTENT_TYPE_BAD_STATIONS;
		    	 break;
			case BAD_LINES: 
		    	 type = CONTENT_TYPE_BAD_LINES;
		    	 break;		
		    default: 
		    	throw new IllegalArgumentException("Unknown URI: " + uri.toString());  		
	    } 
		
		return type;		
	}

	/**
	 * Writes are ignored: insert returns null, and delete and update report zero rows.
	 */
	@Override
	public Uri insert(Uri uri, ContentValues values) 
	{		
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) 
	{		
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) 
	{		
		return 0;
	}

	
	/**
	 * Maps each station name to "Description: StatusDetails", taken from each StationStatus
	 * element's first Station child and first Status child. A later entry with the same station
	 * name overwrites the earlier one.
	 */
	private Map<String, String> getProblemsStationsMap() 
	{
		Map<String, String> map = new HashMap<String, String>();
		
		try
		{
			URL   url = new URL(STATIONS_REPAIR_URL);
		    DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		    DocumentBuilder db = dbf.newDocumentBuilder();
		    // Set before parse so that the resolver covers this document's entities.
		    db.setEntityResolver(NO_EXTERNAL_ENTITIES);
		    Document doc = db.parse(new InputSource(url.openStream()));
		    
		    // Merges adjacent text nodes before any elements are read.
		    doc.getDocumentElement().normalize();

		    NodeList nodeList = doc.getElementsByTagName("StationStatus");		    
		            
		    for (int i = 0, len = nodeList.getLength(); i < len ; i++) 
		    {
		    	Node node = nodeList.item(i); 
		    	
		    	Element element = (Element)node;
		    	
		    	String details = element.getAttribute("StatusDetails");		    	
		        
		    	NodeList elements = element.getElementsByTagName("Station");
		    	
		        element = (Element)elements.item(0);
		        
		        String station = element.getAttribute("Name");
		        
		        elements = ((Element)node).getElementsByTagName("Status");
		        
		        element = (Element)elements.item(0);
		        
		        String status = element.getAttribute("Description");	        
		        
		        map.put(station, status + ": " + details);		        
		    }
		}
		catch (Exception e)
		{
			// Any failure, including a StationStatus without a Station or Status child (item(0) is
			// null, so getAttribute throws), discards partial results and leaves the map empty.
			map.clear();			
		}
		
		return map;
	}
	
	
/**
 * Maps "nyc_" plus the line name to "status: cleaned text" for each line whose status is not GOOD
 * SERVICE, reading only the first subway element of the feed.
 */
private Map<String, String> getProblemsLinesMap() 
{
	Map<String, String> map = new HashMap<String, String>();

	try
	{	
		URL   url = new URL(LINES_STATUSES_URL);

		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
	    DocumentBuilder db = dbf.newDocumentBuilder();
	    db.setEntityResolver(NO_EXTERNAL_ENTITIES);
	    
	    InputStream inputStream = url.openStream();
	    
	    Document doc = db.parse(new InputSource(inputStream));
	    
	    doc.getDocumentElement().normalize();

	    NodeList subwayNodeList = doc.getElementsByTagName("subway");		
        
        Node subwayNode = subwayNodeList.item(0); 
        
        Element subwayElement = (Element)subwayNode;
        
        NodeList lineNodeList = subwayElement.getElementsByTagName("line");
        
        for (int i = 0, len = lineNodeList.getLength(); i < len ; i++) 
        {
        	Node node = lineNodeList.item(i); 
        	
        	Element element = (Element)node;
        	
        	        	
        	NodeList nl = element.getElementsByTagName("name");        	
        	
        	// Takes the first child of the first name element; an empty element has no child, and
        	// the resulting NullPointerException sends control to the catch.
        	String lineName = nl.item(0).getFirstChild().getNodeValue().trim();        	
        	
        	nl = element.getElementsByTagName("status");
        	
        	String status = nl.item(0).getFirstChild().getNodeValue().trim();
        	
        	// The comparison ignores case, and a line in good service gets no key and so no cursor
        	// column.
        	if ("GOOD SERVICE".equalsIgnoreCase(status.trim()))
        	{
        		continue;
        	}
        	        	
        	nl = element.getElementsByTagName("text");
        	
        	String text = nl.item(0).getFirstChild().getNodeValue().trim();
        	
        	// SPACE_RUNS must run after every pass that inserts a space, so a run such as
        	// "A&nbsp;_B" collapses to "A B".
        	text = LINK_TO_END.matcher(text).replaceAll(" ");
        	text = TAGS.matcher(text).replaceAll(" ");
        	text = NEWLINES.matcher(text).replaceAll(" ");      	
        	text = NON_BREAKING_SPACES.matcher(text).replaceAll(" ");      	
        	text = UNDERSCORES.matcher(text).replaceAll(" ");
        	text = NUMERIC_ENTITIES.matcher(text).replaceAll(" ");   	
        	text = SPACE_RUNS.matcher(text).replaceAll(" ");   	
        	text = UNCLOSED_TAG.matcher(text).replaceAll(" ");   	
        	
        	// A multi-character name such as "456" stands for several lines, so each character
        	// gets its own key: nyc_4, nyc_5 and nyc_6, all with the same text. The name "SIR" is
        	// kept whole as nyc_SIR.
        	if (lineName.length() > 1 && !"SIR".equalsIgnoreCase(lineName))
        	{
        		String name;
        		
        		for (int j = 0, l = lineName.length(); j < l; j++)
            	{
            		name = lineName.substring(j, j + 1);
                    
                    map.put("nyc_" + name, status + ": " + text);
                    
                    if ("6".equals(name))
                    {
                    	map.put("nyc_6X", status + ": " + text);                    	
                    }
                    
                    if ("7".equals(name))
                    {
                    	map.put("nyc_7X", status + ": " + text);
                    }
            	}
        	}
        	else
        	{
        		map.put("nyc_" + lineName, status + ": " + text);
        		
        		if ("6".equals(lineName))
                {
                	map.put("nyc_6X", status + ": " + text);                    	
                }
                
                if ("7".equals(lineName))
                {
                	map.put("nyc_7X", status + ": " + text);
                }        		
        	}       	
	        		        	                         
        }
	}
	catch (Exception e)
	{
		// Whatever the cause, whether network or a malformed feed, partial results are dropped and
		// only the ERROR entry remains.
		map.clear();
		
		map.put("ERROR", "No internet"); 
	}
	
	
	return map;
}



}
