/*
 * Shows one place passed in the launching intent: the title and hero image are filled right away,
 * then place details are fetched over HTTP and the description is rebuilt as HTML with website,
 * address, phone, reviews and events. The RowItem in m_ri is state shared by the screen: the fetch
 * callback writes its item_url and phone, and the share handler reads them later. If sharing
 * happens before the fetch returns, it uses whatever item_url the intent carried. The image loads
 * on an AsyncTask, and links in the description are made tappable by a custom touch listener
 * instead of a movement method.
 */
package com.fenverex.delvvapp;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.Layout;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.InputStream;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

public class PlaceDetailActivity extends FenverexActivity implements View.OnClickListener {
	public static final String TAG = "PlaceDetailActivity";
	/**
	 * Place being shown; assigned in onCreate before any listener or fetch callback can read it.
	 */
	RowItem m_ri;

	final Integer[] text_view_ids = {
		R.id.pd_mlt_text1, 
		R.id.pd_mlt_text2, 
		R.id.pd_mlt_text3, 
		R.id.pd_mlt_text4, 
		R.id.pd_mlt_text5, 
		R.id.pd_mlt_text6
	};
	
	/**
	 * Six image slots at positions 0 to 5; onClick maps a clicked view id to its index here, and
	 * an id not in the array gives -1.
	 */
	final Integer[] image_view_ids = {
		R.id.pd_mlt_image1, 
		R.id.pd_mlt_image2, 
		R.id.pd_mlt_image3, 
		R.id.pd_mlt_image4, 
		R.id.pd_mlt_image5, 
		R.id.pd_mlt_image6
	};
		
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		super.set(R.layout.place_detail_activity);
		
        // The intent must carry a RowItem under "place"; without it ri is null and the ri.name
        // read below throws.
        RowItem ri = (RowItem) getIntent().getSerializableExtra("place");
		m_ri = ri;
        TextView title_tv = (TextView) findViewById(R.id.pd_main_title);
        Typeface type = Typeface.createFromAsset(getAssets(), "helveticaneue.ttf");
        title_tv.setTypeface(type);
        title_tv.setTextSize(20);
        title_tv.setText(ri.name);
        TextView tv = (TextView) findViewById(R.id.pd_description);
        tv.setTypeface(type);
        tv.setTextSize(18);
        tv.setTypeface(null, Typeface.NORMAL);
        // Link taps are handled by this listener, which returns false for other touches so the
        // TextView's normal touch handling still runs.
        tv.setOnTouchListener(new LinkMovementMethodOverride());
        
        // The gradient runs vertically at the middle column from y=200 (transparent) up to y=80
        // (black); with CLAMP, text above y=80 stays black and text below y=200 is fully
        // transparent.
        int total_height = 200;
        int height = tv.getHeight();
        int width = tv.getWidth();

        // Fade the description text from transparent to black
        Shader textShader = new LinearGradient(width/2, total_height, width/2, 80,
                Color.TRANSPARENT, Color.BLACK,
                Shader.TileMode.CLAMP);
        
        tv.getPaint().setShader(textShader);

        ImageView iv = (ImageView)findViewById(R.id.pd_image);
        // A bitmap already carried by the item is reused; both branches without one start the same
        // download from image_url.
        if(ri.bm != null)
        {
	        Bitmap bmp = ri.bm.getImage();
	        if(bmp != null)
	        {
	        	Log.d("ItemDetailActivity", "Found existing bitmap");
	        	iv.setImageBitmap(bmp);
	        }
	        else
	        {
	        	Log.d("ItemDetailActivity", "Loading bitmap from " + ri.image_url );
	        	new DownloadImageTask(iv).execute(ri.image_url);
	        }
        }
        else        {
        	Log.d("ItemDetailActivity", "Loading bitmap from " + ri.image_url );
        	new DownloadImageTask(iv).execute(ri.image_url);
        }
        // The hero image, share and collect icons all route to onClick, which tells them apart by
        // view id.
        iv.setOnClickListener(this);
        
        ImageView iv1 = (ImageView)findViewById(R.id.pd_share);
        iv1.setOnClickListener(this);
        
        iv = (ImageView)findViewById(R.id.pd_collect);
        iv.setOnClickListener(this);
        
        // Similar-item rows start hidden.
        findViewById(R.id.pd_similar_row1).setVisibility(View.GONE);
        findViewById(R.id.pd_similar_row2).setVisibility(View.GONE);
        
		HttpFetcher fetcher = new HttpFetcher(this, new HttpFetcher.FetcherCallback() {
	        public void onPostExecute(String result) {
	        	// Reset first, so a response with no formatted_phone_number leaves phone empty
	        	// rather than keeping the value from the intent.
	        	m_ri.phone = "";
	            ObjectMapper mapper = new ObjectMapper();
	            TypeReference<HashMap<String,Object>> typeRef = new TypeReference<HashMap<String,Object>>() {};

	            try {
	            	// Jackson maps untyped JSON objects to LinkedHashMap and arrays to List, which
	            	// is what the instanceof checks below rely on.
	            	HashMap<String,Object> response = mapper.readValue(result, typeRef);
	            	Object elem = response.get("result");
	            	if(elem instanceof LinkedHashMap)
	            	{
	            		LinkedHashMap<String, Object> r = (LinkedHashMap<String, Object>)elem;
	                	// website wins over url; if neither key is present, item_url keeps the
	                	// value from the intent.
	                	if(r.containsKey("website"))
	                		m_ri.item_url = (String) r.get("website");
	                	else if(r.containsKey("url"))
	                		m_ri.item_url = (String) r.get("url");
                		if(r.containsKey("formatted_phone_number"))
	                		m_ri.phone = (String) r.get("formatted_phone_number");
                		String event_str = "";
	                	if(r.containsKey("events"))
	                	{
	                		Object e = r.get("events");
	                		if(e instanceof List)
	                		{
	                			List<LinkedHashMap<String, Object>> events = (List<LinkedHashMap<String, Object>>)e;
	                			for(LinkedHashMap<String, Object> event : events)
	                			{
	                				String event_summary = (String)event.get("summary");
	                				String event_url = (String)event.get("url");
	                				// start_time is in seconds and unboxed from Integer, so a
	                				// missing value throws and the catch below drops the whole
	                				// update. The cast to long before multiplying avoids int
	                				// overflow: 1,400,000,000 * 1000 exceeds the int range but
	                				// fits in a long.
	                				int event_start_time = (Integer)event.get("start_time");
	                				Date time = new Date((long)event_start_time*1000);
	                				// Formats in the device's default time zone.
	                				SimpleDateFormat dt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	                				// Each event becomes a paragraph "date - summary", with the
	                				// summary HTML-escaped so response text cannot add markup.
	                				event_str += "<p/>" + dt.format(time) + " - " + htmlText(event_summary);
	                			}
	                		}
	                	}
	                	String review_str = "";
	                	if(r.containsKey("reviews"))
	                	{
	                		Object e = r.get("reviews");
	                		if(e instanceof List)
	                		{
	                			List<LinkedHashMap<String, Object>> reviews = (List<LinkedHashMap<String, Object>>)e;
	                			for(LinkedHashMap<String, Object> review : reviews)
	                			{
	                				String author_name = (String)review.get("author_name");
	                				String review_text = (String)review.get("text");
	                				// Each review is its escaped text followed by " - " and the
	                				// escaped author name.
	                				review_str += "<p/>" + htmlText(review_text) + " - " + htmlText(author_name);
	                			}
	                		}
	                	}
	                	// Every interpolated value goes through htmlText. The phone becomes a tel:
	                	// link, so "(555) 010-0000" gives href "tel:(555) 010-0000". Reviews come
	                	// before events.
	                	String htmlStr = "<div style=\"text-align:center\"><a href=\"" +  htmlText(m_ri.item_url) + "\">" + htmlText(m_ri.item_url) + "</a><br/><br/>" + htmlText(m_ri.addr) + "<br/><a href=\"tel:" + htmlText(m_ri.phone) + "\">" + htmlText(m_ri.phone) + "</a><br/></div>" + review_str + "<br/>" + event_str + "<br/><br/>";
	            		Log.d(TAG, "Setting text to " + htmlStr);
	            		// Html.fromHtml turns the anchors into URLSpans, which
	            		// LinkMovementMethodOverride finds as ClickableSpans.
	            		tv.setText(Html.fromHtml(htmlStr));
	        			ExpandablePanel panel = (ExpandablePanel) findViewById(R.id.pd_expandable_panel);
	        			// The text length changed, so both the TextView and the panel around it
	        			// are laid out again and the panel measures the new content.
	        			tv.requestLayout();
	        			tv.invalidate();
	        			panel.requestLayout();
	        			panel.invalidate();

	        	        // The handle is cast to Button, so the panel's handle view must be a
	        	        // Button; its label toggles between More and Less.
	        	        panel.setOnExpandListener(new ExpandablePanel.OnExpandListener() {
	        	        	public void onCollapse(View handle, View content) {
	        	                Button btn = (Button) handle;
	        	                btn.setText("More");
	        	            }
	        	             
	        	            public void onExpand(View handle, View content) {
	        	                Button btn = (Button) handle;
	        	                btn.setText("Less");
	        	            }
	        	        });
	            	}
	            }
	            catch(Exception e)
	            {
	                // Any parse or cast failure leaves the description as it was and is only
	                // printed.
	                e.printStackTrace();
	            }	
	        };
        });
		// The thread-pool executor lets this fetch run alongside the image download started with
		// execute(). The second argument is the place's reference.
		fetcher.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,"https://maps.googleapis.com/maps/api/place/details/json", ri.reference);
	}

	@Override
	public void onClick(View imageView) {
		super.onClick(imageView);
    	int id = imageView.getId();
    	
    	if(id == R.id.pd_share)
    	{
	    	String share_title = "I thought you might like this...";
	    	// Replacing null with "" keeps the text "null" out of the share body; the field stays
	    	// "" afterwards.
	    	if (m_ri.item_url == null)
	    		m_ri.item_url = "";
            String share_body = "I found a really cool place on Fenverex - " + m_ri.name + ".  Check it out at " + m_ri.item_url;
			ShareHelper sh = new ShareHelper(this, share_title, share_body, m_ri.item_url);
			sh.share();
    	}
    	else if(id == R.id.pd_collect)
    	{
			CollectHelper ch = new CollectHelper(this, m_ri);
			ch.collect();
    	}
    	else
    	{

    		Log.d(TAG, "Checking for MLT click");
    		// indexOf works on the boxed Integer list; the main image pd_image is not in the
    		// array, so clicking it gives -1. The position is only logged.
    		int pos = Arrays.asList(image_view_ids).indexOf(id);
    		Log.d(TAG, Arrays.toString(image_view_ids));
    		Log.d(TAG, "ID: " + id + ", pos: " + pos);
    	}
	}	
	/**
	 * Decodes a bitmap from the first URL on a background thread, then sets it on the given
	 * ImageView on the UI thread.
	 */
	private class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {
	    ImageView bmImage;
	    public DownloadImageTask(ImageView bmImage) {
	        this.bmImage = bmImage;
	    }

	    protected Bitmap doInBackground(String... urls) {
	        String urldisplay = urls[0];
	        Bitmap icon = null;
	        try {
	            // Any failure, whether a bad URL, a network error or a decode error, is printed
	            // and null is returned; setImageBitmap(null) then leaves the view with no image.
	            InputStream in = new java.net.URL(urldisplay).openStream();
	            icon = BitmapFactory.decodeStream(in);
	            in.close();
	        } catch (Exception e) {
	            e.printStackTrace();
	        }
	        return icon;
	    }

	    protected void onPostExecute(Bitmap result) {
	        bmImage.setImageBitmap(result);
	    }
	}
	
	/**
	 * Hit-tests a touch against clickable spans. It converts the touch point to text coordinates,
	 * finds the character offset under it, and fires the span's onClick on ACTION_UP. It returns
	 * true only for a down or up over a link, consuming those; every other touch returns false.
	 */
	public class LinkMovementMethodOverride implements View.OnTouchListener{
		  public boolean onTouch(View v, MotionEvent ev) {
		    boolean result = true;
		    TextView widget = (TextView) v;
		    Object text = widget.getText();

		      if (text instanceof Spanned) {
		        Spanned buffer = (Spanned) text;

		        int action = ev.getAction();
		        if (action == MotionEvent.ACTION_UP
		            || action == MotionEvent.ACTION_DOWN) {
		          int x = (int) ev.getX();
		          int y = (int) ev.getY();

		          // Subtracting padding and adding scroll puts x and y in the layout's space: a
		          // tap at y=150 with 10px top padding and 40px scrolled maps to y=180.
		          x -= widget.getTotalPaddingLeft();
		          y -= widget.getTotalPaddingTop();

		          x += widget.getScrollX();
		          y += widget.getScrollY();

		          Layout layout = widget.getLayout();
		          int line = layout.getLineForVertical(y);
		          int off = layout.getOffsetForHorizontal(line, x);

		          // A zero-length range at off returns the spans covering that character; if
		          // several overlap, the first one fires.
		          ClickableSpan[] link = buffer.getSpans(off, off,
		              ClickableSpan.class);
		          if (link.length != 0) {

		            if (action == MotionEvent.ACTION_UP) {
		              link[0].onClick(widget);
		            }

		          } 
		          else
		        		result = false;
		        } 
		        else
		        		result = false;
		      }  
		      else
		    	  result = false;

		    return result;
		  }

		}
	public void finish() {
		super.finish();
		// Plays the hold and slide-left-out animations when the screen closes.
		overridePendingTransition(R.anim.hold, R.anim.slide_left_out);
	}

	private static String htmlText(String s) {
		// String.valueOf turns null into "null" before escaping, so htmlEncode always gets a
		// non-null string.
		return TextUtils.htmlEncode(String.valueOf(s));
	}
}
