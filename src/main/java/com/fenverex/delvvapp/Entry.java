package com.fenverex.delvvapp;

/**
 * A row of TopicSubscriberFragment's list. type is 0 for a header, 1 for a keyword, 2 for a topic
 * and 3 for an error message; id is the topic's id. Rows are equal when their names are.
 */
public class Entry {
	public String name;
	public int type;
	public int id;
	public boolean selected = false;

	/**
	 * "name:id" with a numeric id gives a topic, anything else a keyword of that name.
	 */
	public Entry(String s) {
		name = s;
		type = 1;
		int colon = s.lastIndexOf(':');
		if (colon > 0) {
			try {
				id = Integer.parseInt(s.substring(colon + 1));
				name = s.substring(0, colon);
				type = 2;
			} catch (NumberFormatException e) {
			}
		}
	}

	public Entry(String name, int type) {
		this.name = name;
		this.type = type;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof Entry)) return false;
		String other = ((Entry) o).name;
		return name == null ? other == null : name.equals(other);
	}

	@Override
	public int hashCode() {
		return name == null ? 0 : name.hashCode();
	}
}
