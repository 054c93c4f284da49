package com.fenverex.delvvapp;

import java.io.Serializable;

/**
 * What a driven feed is built around: a topic, a keyword or a collection. type is "topic",
 * "keyword" or "collection"; keyword is read for keywords, topic for the other two.
 */
public class Driver implements Serializable {
	public String type;
	public String keyword;
	public Topic topic;
}
