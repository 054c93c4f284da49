/*
 * Serializable holder of the display fields for one listed item, passed between screens as an
 * intent extra. Identity comes from id alone: equals and hashCode both use id when it is set and
 * fall back to object identity when it is null.
 */
package com.fenverex.delvvapp;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

public class RowItem implements Serializable {
	public String item_url;
	public String comment;
	public ArrayList<String> comments;
    public String icon;
    public String banner;
    public String name;
    public String orig_name;
    public String addr;
    public String reason_code;
    public String reason_extra_string;
    public int image_height;
    public int image_width;
    public LinkedHashMap<String, Object> reason_extra;
    public int reason_extra_int;
    public String cached_image_url;
    /**
     * Cached bitmap wrapper; PlaceDetailActivity checks it before downloading image_url.
     */
    public SerializableImage bm;
	public String subTitle;
	public String subgroup_title;
	public String commentText;
	public String commentText2;
	public String type;
	public String first_indexed;
	public String last_updated;
	public String size;
	public String num_downloads;
	public String screenshot1;
	public String screenshot2;
	public String screenshot3;
	public String screenshot4;
	public String category;
	public float rating;
	public String image_url;
	public String publisher;
	public String id;
	public String start_time;
	public String price;
	public String duration;
	public List<String> keywords;
	public String description;
	public int numshares;
	public int numlikes;
	public int num_ratings;
	public int likeState;
	public int collection_id;
	public String comment_userName;
	public String comment_userName2;
	public String collection_name;
	public double latitude;
	public double longitude;
	/**
	 * Passed as the argument of the place-details request.
	 */
	public String reference;
	public String image_content_base64;
	public Topic assigned_topic;

	// Items are only unique by ID
	@Override
	public boolean equals(Object obj)
	{
		// Items with equal non-null ids are equal even if every other field differs; an item with
		// a null id equals only itself.
		boolean isEqual = false;
		if (obj instanceof RowItem)
		{
			if (obj == this)
			{
				isEqual=true;
			}
			else
			{
				RowItem ri = (RowItem)(obj);
				if((this.id != null) &&
					(ri.id != null))
				{
					if(this.id.equals(ri.id))
						isEqual = true;
				}
			}
		}
		return isEqual;
	}

	@Override
	public int hashCode()
	{
		// Consistent with equals: equal ids hash alike, and a null id falls back to the identity
		// hash, matching identity equality.
		return id != null ? id.hashCode() : super.hashCode();
	}
	
	public String phone;
	public String msg;
	public String overridePosition = "no_need";
	
}
