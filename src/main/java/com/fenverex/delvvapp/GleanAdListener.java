/*
 * Receives InMobi native ad callbacks and inserts each usable ad into a FeedAdapter's rows as an
 * ad RowItem. setFeedAdapter must be called before a success callback, because the adapter
 * supplies both the insertion index and the adPositions collection used to skip repeats. The ad
 * content is parsed as JSON, and the ad is placed only if its lowercased name, the target index
 * and the index after it are all absent from adPositions. After that check passes, all three
 * values are recorded. The native ad object sits in a static field shared by all instances.
 */
package com.fenverex.delvvapp;

import android.util.Log;

import com.inmobi.monetization.IMErrorCode;
import com.inmobi.monetization.IMNative;
import com.inmobi.monetization.IMNativeListener;

import org.json.JSONException;
import org.json.JSONObject;

public class GleanAdListener implements IMNativeListener {
	
	
	/**
	 * Static, so setIMNativeAd on any instance replaces the ad that every instance's getter
	 * returns.
	 */
	public static IMNative nativeAd;
	JSONObject jsonObj;
	
	FeedAdapter	homeFeedAdapter = null;
	public void setFeedAdapter(FeedAdapter a){ this.homeFeedAdapter = a; }
	public void setIMNativeAd(IMNativeListener imnl){ GleanAdListener.nativeAd = new IMNative(imnl); }
	
	public IMNative getIMNativeAd(){ return nativeAd; }
	
	@Override
	public void onNativeRequestFailed(IMErrorCode imError) {
		Log.e("InMobi", "FA-GAL| native ad failed");
		
	}

	
	@Override
	public void onNativeRequestSucceeded(IMNative imNative) {
		if(imNative==null){ return; }
		int index_to_place = -1;
		String jsonToPlace = "";
		// The adapter is dereferenced here first, so it must already be set.
		index_to_place = homeFeedAdapter.adIndex;
		
		//get the string content from the ad, format into json object and extract its elements to a new	rowItem
		jsonToPlace = imNative.getContent();
		try {
			jsonObj = new JSONObject(jsonToPlace);
			Log.d("InMobi", "FA-GAL| Turned the following to json: "+jsonToPlace);
		} catch (JSONException e) {
			Log.e("InMobi", "FA-GAL| Could not turn the following to json: "+jsonToPlace);
			e.printStackTrace();
			return;
		}
		String ad_name = null;
		try {
			// Without a name the ad is dropped before adPositions is touched.
			ad_name = jsonObj.getString("name");
		} catch (JSONException e2) {
			Log.e("InMobi", "FA-GAL| error building RowItem ");
			e2.printStackTrace();
			return;
		}
		Log.i("InMobi", "displayed "+ad_name+"? -"+homeFeedAdapter.adPositions.contains(ad_name.toLowerCase()));
		Log.i("InMobi", "displaying ad at position "+index_to_place+" or +1? "+homeFeedAdapter.adPositions.contains(index_to_place)+", "+homeFeedAdapter.adPositions.contains(index_to_place+1));

		// Skip ads already shown by name or already placed at this position or the next
		if(	(!homeFeedAdapter.adPositions.contains(ad_name.toLowerCase())) && 
			(!homeFeedAdapter.adPositions.contains(index_to_place)) && 
			(!homeFeedAdapter.adPositions.contains(index_to_place+1))){
			// adPositions holds both strings and integers. An ad named "Foo" at index 5 records
			// "foo", 5 and 6, so a later ad targeting index 4, 5 or 6 is skipped. The positions
			// are recorded before the fields below are parsed, so they stay recorded even if that
			// parsing fails.
			homeFeedAdapter.adPositions.add(ad_name.toLowerCase());
			homeFeedAdapter.adPositions.add(index_to_place);
			homeFeedAdapter.adPositions.add(index_to_place+1);
			Log.i("InMobi", "adPositions:    "+homeFeedAdapter.adPositions.toString());

			RowItem riAd = new RowItem();
			riAd.type="apps";
			riAd.overridePosition = "ad";
			riAd.num_downloads = "";
			riAd.type = "app";
			riAd.collection_id = -1;
			riAd.size = "...";
			riAd.price = "";
			try {
				riAd.name = jsonObj.getString("name"); 
				riAd.description = jsonObj.getString("description");
				riAd.item_url = jsonObj.getString("item_url");
				// icon and banner are JSON objects encoded as strings inside the content, each
				// carrying a url field; any missing key abandons the ad.
				riAd.icon = new JSONObject(jsonObj.getString("icon")).getString("url");
				riAd.banner = new JSONObject(jsonObj.getString("banner")).getString("url");
				riAd.image_url= riAd.banner;
				// rating is optional and defaults to 0.
				if(jsonObj.has("rating")) riAd.rating =  Float.parseFloat(jsonObj.getString("rating")); else riAd.rating=0.0f;
			} catch (JSONException e1) {
				Log.e("InMobi", "FA-GAL| error building RowItem ");
				e1.printStackTrace();
				return;
			}
			
			if(homeFeedAdapter!=null){
				// Inserts at adIndex, shifting later rows down, then asks the list to redraw.
				homeFeedAdapter.mRows.add(index_to_place, riAd);
				homeFeedAdapter.notifyDataSetChanged();
			}
		}
	}
}
