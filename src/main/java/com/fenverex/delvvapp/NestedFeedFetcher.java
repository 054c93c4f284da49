/*
 * Fetches one or more JSON feed URLs on a background thread and turns each response into rows,
 * where each row is a list of RowItem. doInBackground opens each URL with the stored cookie and
 * reads the whole body as one string. It parses that string with Jackson into a List and sends
 * every map inside each nested list through readHashMap. A bare integer at the top level sets
 * page_received, which stays on the instance after the run. The activity's progress bar is
 * switched on before the fetch and off in onPostExecute, unless skip_progressbar is set before
 * execute.
 */
package com.fenverex.delvvapp;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Scanner;

class NestedFeedFetcher extends AsyncTask<String, Void, ArrayList<ArrayList<RowItem>>> {

	public final static String TAG="NestedFeedFetcher";
	String feedType;
	String viewType="Recommendations";
	Activity ctx;
	/**
	 * Both doInBackground and onPostExecute read this flag, so it must be set before execute is
	 * called.
	 */
	public boolean skip_progressbar=false;
	/**
	 * Stays -1 unless a response carries a bare integer; with several URLs, the last integer seen
	 * wins.
	 */
	int page_received=-1;
	int collection_id;
	double mLastLatitude, mLastLongitude;
	String mDistance, mTimeStr;
	RowItem mlt_item;
	String content_type;
	String query_str;

	public NestedFeedFetcher(String feedType, Activity ctx)
	{
		this.feedType=feedType;
		this.ctx=ctx;
	}
	
	public NestedFeedFetcher(String feedType, Activity ctx, int topic_id, double latitude, double longitude, String mDistance, String mTimeStr, RowItem mlt_item)
	{
		super();
		this.collection_id=topic_id;
		this.mLastLatitude=latitude;
		this.mLastLongitude=longitude;
		this.mDistance=mDistance;
		this.mTimeStr=mTimeStr;
		this.mlt_item=mlt_item;
		this.feedType=feedType;
		this.ctx=ctx;
	}
	
	public NestedFeedFetcher(String feedType, Activity ctx, int topic_id, double latitude, double longitude, String mDistance, String mTimeStr, RowItem mlt_item, String content_type)
	{
		super();
		this.collection_id=topic_id;
		this.mLastLatitude=latitude;
		this.mLastLongitude=longitude;
		this.mDistance=mDistance;
		this.mTimeStr=mTimeStr;
		this.mlt_item=mlt_item;
		this.feedType=feedType;
		this.ctx=ctx;
		this.content_type=content_type;
	}
	
	public NestedFeedFetcher(String feedType, Activity ctx, int topic_id, double latitude, double longitude, String mDistance, String mTimeStr, RowItem mlt_item, String content_type, String query_str)
	{
		super();
		this.collection_id=topic_id;
		this.mLastLatitude=latitude;
		this.mLastLongitude=longitude;
		this.mDistance=mDistance;
		this.mTimeStr=mTimeStr;
		this.mlt_item=mlt_item;
		this.feedType=feedType;
		this.ctx=ctx;
		this.content_type=content_type;
		this.query_str=query_str;
	}
	
	/**
	 * Only this constructor sets viewType; the others keep "Recommendations". This one also fixes
	 * content_type to "awe". In the shown code viewType is read only by log lines.
	 */
	public NestedFeedFetcher(String feedType, String viewType, Activity ctx, int topic_id, double latitude, double longitude, String mDistance, String mTimeStr, RowItem mlt_item)
	{
		super();
		this.collection_id=topic_id;
		this.viewType=viewType;
		this.mLastLatitude=latitude;
		this.mLastLongitude=longitude;
		this.mDistance=mDistance;
		this.mTimeStr=mTimeStr;
		this.mlt_item=mlt_item;
		this.feedType=feedType;
		this.ctx=ctx;
		this.content_type="awe";
	}

	/**
	 * Builds one RowItem from a parsed JSON object according to its "type" value: group, link, app
	 * or event. Any other type returns null, which doInBackground drops. A missing "type" or a
	 * value of an unexpected JSON kind throws here, and doInBackground catches that per item, so
	 * only that item is skipped.
	 */
	public RowItem readHashMap(LinkedHashMap<String, Object> hm)
	{
		String item_type=(String) hm.get("type");
		RowItem ri=null;
		if (item_type.equals("group"))
		{
			ri=new RowItem();
			ri.type="group";
			ri.name=(String) hm.get("title");
			ri.reason_code=(String) hm.get("reason_code");
			// reason_extra may be an object, an integer or a string, and each kind goes to a
			// different field; any other kind, such as a list or null, leaves all three unset.
			if (hm.get("reason_extra") instanceof LinkedHashMap) ri.reason_extra=(LinkedHashMap) hm.get("reason_extra");
			else if (hm.get("reason_extra") instanceof Integer) ri.reason_extra_int=(int) (Integer) hm.get("reason_extra");
			else if (hm.get("reason_extra") instanceof String) ri.reason_extra_string=(String) hm.get("reason_extra");
		}
		else if (item_type.equals("link"))
		{
			ri=new RowItem();
			ri.type="link";
			// link_id is required: if it is absent, unboxing null throws and the whole item is
			// lost.
			ri.id=Integer.toString((int) (Integer) hm.get("link_id"));
			// A topic is attached only when both the name and the id keys exist.
			if (hm.containsKey("topic_name") && hm.containsKey("topic_id"))
			{
				String topic_name=(String) hm.get("topic_name");
				int topic_id=(int) (Integer) hm.get("topic_id");
				Topic topic=new Topic();
				topic.id=topic_id;
				topic.name=topic_name;
				ri.assigned_topic=topic;
			}
			if (hm.containsKey("comment"))
			{
				ri.comment=(String) hm.get("comment"); 
			}
			// collection_id becomes -1 when the key is absent.
			if (hm.containsKey("collection_id")) ri.collection_id=(int) (Integer) hm.get("collection_id");
			else ri.collection_id=-1;
			if (hm.containsKey("collection_name")) ri.collection_name=(String) hm.get("collection_name");
			
			ri.category=(String) hm.get("category");
			ri.description=(String) hm.get("description");
			ri.name=(String) hm.get("title");
			if (hm.containsKey("orig_name")) ri.orig_name=(String) hm.get("orig_name");
			else ri.orig_name=ri.name;
			ri.keywords=new ArrayList();
			if (hm.containsKey("keywords"))
			{
				String keywords= (String) hm.get("keywords");
				Log.i("FeedFetcher", "Got keywords: "+keywords);
				// The split is on commas with no trimming, so "a, b" gives "a" and " b", and an
				// empty string gives one empty keyword.
				String kws[]=keywords.split(",");
				for (String kw: kws)
				{
					ri.keywords.add(kw);
				}
			}
			else Log.i("FeedFetcher", "No keywords in item");
			
			ri.item_url=(String) hm.get("url");
			
			if (hm.containsKey("cached_image_url")) ri.cached_image_url=(String) hm.get("cached_image_url");
			if (hm.containsKey("image_content_base64")) ri.image_content_base64=(String) hm.get("image_content_base64");
			// Image dimensions are set only when both keys are present.
			if (hm.containsKey("image_height") && hm.containsKey("image_width"))
			{
				ri.image_height=(int) (Integer) hm.get("image_height");
				ri.image_width=(int) (Integer) hm.get("image_width");
			}			
			
			if (hm.containsKey("image_url"))
			{
				ri.image_url=(String) hm.get("image_url");
				// relative image paths are served by the feed host
				if (ri.image_url!=null && ri.image_url.startsWith("/")) ri.image_url="http://app.contentfeed.example:8082"+ri.image_url;
			}
			ri.last_updated=(String) hm.get("last_updated");
			ri.first_indexed=(String) hm.get("first_indexed");
			if (hm.containsKey("like_state")) ri.likeState=(int) (Integer) hm.get("like_state");
			
			// numlikes and numshares are required: a missing key throws on unboxing and drops the
			// item.
			ri.numlikes=(int) (Integer) hm.get("numlikes");
			ri.numshares=(int) (Integer) hm.get("numshares");
			Log.v(TAG, "Read numlikes/numshares: "+ri.numlikes+"/"+ri.numshares);
		}
		else if (item_type.equals("app"))
		{
			ri=new RowItem();
			ri.type="app";

			if (hm.containsKey("topic_name") && hm.containsKey("topic_id"))
			{
				String topic_name=(String) hm.get("topic_name");
				int topic_id=(int) (Integer) hm.get("topic_id");
				Topic topic=new Topic();
				topic.id=topic_id;
				topic.name=topic_name;
				ri.assigned_topic=topic;
			}
			if (hm.containsKey("comment"))
			{
				ri.comment=(String) hm.get("comment"); 
			}
			if (hm.containsKey("collection_id")) ri.collection_id=(int) (Integer) hm.get("collection_id");
			else ri.collection_id=-1;
			if (hm.containsKey("collection_name")) ri.collection_name=(String) hm.get("collection_name");

			ri.id=Integer.toString((int) (Integer) hm.get("app_id"));
			ri.category=(String) hm.get("category");
			ri.description=(String) hm.get("description");
			ri.name=(String) hm.get("name");		
			if (hm.containsKey("orig_name")) ri.orig_name=(String) hm.get("orig_name");
			else ri.orig_name=ri.name;
			ri.item_url=(String) hm.get("marketlink");
			ri.image_url=(String) hm.get("image");
			if (ri.image_url!=null && ri.image_url.startsWith("/")) ri.image_url="http://app.contentfeed.example:8082"+ri.image_url;
			if (hm.containsKey("cached_image_url")) ri.cached_image_url=(String) hm.get("cached_image_url");
			ri.last_updated=(String) hm.get("updated");
			ri.publisher=(String) hm.get("publisher");
			if (hm.containsKey("like_state")) ri.likeState=(int) (Integer) hm.get("like_state");
			ri.size=(String) hm.get("size");
			ri.num_downloads=(String) hm.get("installs");
			ri.screenshot1=(String) hm.get("screenshot1");
			ri.screenshot2=(String) hm.get("screenshot2");
			ri.screenshot3=(String) hm.get("screenshot3");
			ri.screenshot4=(String) hm.get("screenshot4");
			// rating arrives as text and is parsed here; non-numeric text throws
			// NumberFormatException and drops the item.
			ri.rating=Float.parseFloat((String) hm.get("rating"));
			ri.num_ratings=(int) (Integer) hm.get("num_ratings");
			ri.price=(String) hm.get("price");
		}
		if (item_type.equals("event"))
		{
			ri=new RowItem();
			ri.type="event";
			try
			{
				// The id may be a JSON string or an integer. Casting an Integer to String throws
				// ClassCastException, and the catch turns it into text by concatenation. A missing
				// id gives null without throwing.
				ri.id=(String) hm.get("id");
			} catch (Exception e) { ri.id=""+(Integer) hm.get("id");}
			if (hm.containsKey("comment"))
			{
				ri.comment=(String) hm.get("comment"); 
			}
			if (hm.containsKey("collection_id")) ri.collection_id=(int) (Integer) hm.get("collection_id");
			else ri.collection_id=-1;
			if (hm.containsKey("collection_name")) ri.collection_name=(String) hm.get("collection_name");
			
			if (hm.containsKey("topic_name") && hm.containsKey("topic_id"))
			{
				String topic_name=(String) hm.get("topic_name");
				int topic_id=(int) (Integer) hm.get("topic_id");
				Topic topic=new Topic();
				topic.id=topic_id;
				topic.name=topic_name;
				ri.assigned_topic=topic;
			}
			if (hm.containsKey("venue_name"))
			{
				try
				{
					ri.category=(String) hm.get("venue_name");
				} catch (Exception e) {ri.category="";}
			}
			else ri.category="";
			ri.description=(String) hm.get("description");
			ri.name=(String) hm.get("title");		
			if (hm.containsKey("orig_name")) ri.orig_name=(String) hm.get("orig_name");
			else ri.orig_name=ri.name;
			ri.item_url=(String) hm.get("url");
			ri.image_url=(String) hm.get("image");
			// The image falls back from "image" to "image_url" and then to a fixed no-image path,
			// so image_url is non-null before the prefix check below.
			if (ri.image_url==null)
			{
				ri.image_url=(String) hm.get("image_url");
				if (ri.image_url==null)
				{
					ri.image_url="/screenshots/noimage.png";
				}
			}
			if (ri.image_url.startsWith("/")) ri.image_url="http://app.contentfeed.example:8082"+ri.image_url;
			if (hm.containsKey("cached_image_url")) ri.cached_image_url=(String) hm.get("cached_image_url");
			ri.last_updated=(String) hm.get("modified");
			ri.publisher=(String) hm.get("owner");
			if (hm.containsKey("start_time"))
			{
				ri.start_time=(String) hm.get("start_time");
				// Drops the last three characters, so "19:30:00" becomes "19:30"; a value shorter
				// than three characters throws.
				ri.start_time = ri.start_time.substring(0, ri.start_time.length() - 3);
			}
			if (hm.containsKey("duration")) ri.duration=(String) hm.get("duration");
			if (hm.containsKey("like_state")) ri.likeState=(int) (Integer) hm.get("like_state");
			ri.addr = "";
			String addr_str="";
			// With an address and a city but no venue, addr is "1 Main St Springfield<br/><br/>".
			// When a venue is present, the block below replaces addr with "Hall<br/>1 Main St
			// Springfield", reusing addr_str without the trailing breaks.
			if (hm.containsKey("venue_address") && hm.containsKey("city_name"))
			{
				try
				{
					addr_str=(String) hm.get("venue_address")+" "+(String) hm.get("city_name");
					ri.addr=addr_str+"<br/><br/>";
				} catch (Exception e ) { Log.d(TAG, "Couldn't construct address string");}
			}
			if (hm.containsKey("venue_name"))
			{
				try
				{
					String venue_str=(String) hm.get("venue_name");
					ri.addr=venue_str+"<br/>"+addr_str;
				} catch (Exception e ) { ri.addr=addr_str;}

			}			
			// These casts need JSON floating-point values, since Jackson reads a whole number such
			// as 0 as Integer and the cast would throw.
			ri.latitude=(Double) hm.get("latitude");
			ri.longitude=(Double) hm.get("longitude");
		}
		return ri;
	}
	
	@Override
	protected ArrayList<ArrayList<RowItem>> doInBackground(String... rowurls) {
		if (!skip_progressbar) ctx.runOnUiThread(new Runnable() 
		{
            public void run() {
            	ctx.setProgressBarIndeterminateVisibility(true);
                ctx.setProgressBarVisibility(true);
            	
            }
		});
		
		ArrayList<ArrayList<RowItem>> result=new ArrayList<ArrayList<RowItem>>();
		for (String rowurl:rowurls)
		{
			try
			{
				Log.d(TAG, "FeedFetcher called with viewType=="+viewType);
				URL url=new URL(rowurl);
				
				Log.d(TAG, "Calling "+rowurl);

				// The saved cookie string is sent as-is in the Cookie header.
				String cookies=LocalPreferences.getCookie(ctx.getApplicationContext());
				Log.d(TAG, "Opening connection, setting cookie string");
				URLConnection connection;
				connection = url.openConnection();
			    connection.setRequestProperty("Cookie", cookies);
			    // This cast holds only for http or https URLs; other schemes throw
			    // ClassCastException, which the outer catch absorbs.
			    HttpURLConnection httpConnection = (HttpURLConnection) connection;
			    Log.d(TAG, "Getting response code");
			    int responseCode = httpConnection.getResponseCode();

			    if (responseCode == HttpURLConnection.HTTP_OK) {
			    	Log.d(TAG, "Got HTTP_OK");
			    	InputStream in = httpConnection.getInputStream();
	
			    	String json_output=convertStreamToString(in);
		    		ObjectMapper mapper = new ObjectMapper();
		    		Log.d(TAG, "JSON response: "+json_output);
		    		// The body must be a JSON array at the top level; Jackson maps nested objects
		    		// to LinkedHashMap, arrays to List and small whole numbers to Integer.
		    		List list=mapper.readValue(json_output, List.class);
		    		if (list.size()>0)
		    		{
			    		for (Object row : list)
			    		{			    			
			    			// Top-level objects are ignored; only nested lists and integers
			    			// matter.
			    			if (row instanceof LinkedHashMap)
			    			{
			    				continue;
			    			}
			    			// a bare integer in the response is the page number
			    			if (row instanceof Integer)
			    			{
			    				page_received=(int) (Integer) row;
			    				continue;
			    			}
			    			// Each nested list adds exactly one row, even when it is empty or
			    			// every item fails, so row positions follow the order of the response.
			    			if (row instanceof List)
			    			{
			    				ArrayList<RowItem> newRowArray=new ArrayList();
			    				List rows=(List) row;
				    			if (rows.size()>0) 
				    			{
				    				for (Object rElem : rows)
				    				{
				    					// Elements that are not JSON objects are skipped silently.
				    					if (rElem instanceof LinkedHashMap)
				    					{
				    						LinkedHashMap<String, Object> hm=(LinkedHashMap<String, Object>) rElem;
				    				
				    						try
				    						{

				    							RowItem currItem=this.readHashMap(hm);
				    							if (currItem!=null)
				    							{
				    								Log.d(TAG, "Adding new item to row: "+currItem.toString());
				    								newRowArray.add(currItem);
				    							}
				    						} catch (Exception e)
				    						{
				    							e.printStackTrace();
				    						}
				    						
				    					}
				    				}
				    			}
				    			else
				    			{
				    				Log.d(TAG, "No entries found in list: "+row.toString());
				    			}
			    				Log.d(TAG, "Adding new row: "+newRowArray.toString());
			    				result.add(newRowArray);
			    			}
			    		}
		    		}
			    }
			    // Reached only on the normal path; an exception jumps past this disconnect.
			    httpConnection.disconnect();
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}
		Log.d(TAG, "Returning new rows from page "+this.page_received+" of  feed "+this.feedType+"/"+this.viewType);
		return result;
	}
	
	@Override
    protected void onPostExecute(final ArrayList<ArrayList<RowItem>> result) {
		if (!skip_progressbar) ctx.runOnUiThread(new Runnable() 
		{
            public void run() {
            	ctx.setProgressBarIndeterminateVisibility(false);
                ctx.setProgressBarVisibility(false);
            	
            }
		});
    }
	
	
	/**
	 * The "\\A" delimiter matches only at the start of input, so next() returns the whole stream
	 * as one token. An empty stream throws NoSuchElementException, and the method then returns "".
	 */
	public String convertStreamToString(InputStream is) {
        String s = "";
        try{
            s = new Scanner(is).useDelimiter("\\A").next();
        } catch (NoSuchElementException e){
        }
        return s;
    }	
}
