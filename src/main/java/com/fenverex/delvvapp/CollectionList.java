/*
 * Holds two public lists, integer ids and string names, both created empty, with a toString that
 * prints both lists.
 */
package com.fenverex.delvvapp;

import java.util.ArrayList;
import java.util.List;

public class CollectionList {
	public List<Integer> ids;
	public List<String> names;

	public CollectionList() {
		this.ids = new ArrayList<Integer>();
		this.names = new ArrayList<String>();
	}

	@Override
	public String toString() {
		return "CollectionList [ids=" + ids + ", names=" + names + "]";
	}

}
