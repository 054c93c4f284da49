/*
 * Serializable topic whose equality depends only on name and id, not imageURL, and whose string
 * form is its name.
 */
package com.fenverex.delvvapp;

import java.io.Serializable;

public class Topic implements Serializable {
	public String name;
	public int id;
	public String imageURL;
	
	@Override
	public boolean equals(Object o2) {
		if (o2 instanceof Topic) {
			Topic t = (Topic)o2;
			if (t.name.equals(this.name) && t.id == this.id) {
				return true;
			}
		}
		return false;
	}
	
	public String toString() {
		return name;
	}
}
