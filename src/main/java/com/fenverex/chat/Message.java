/*
 * Holds one chat message as mutable strings: the sender name, the body, a timestamp and an
 * optional picture URL. They are set through overloaded constructors or setters. The shorter
 * constructors leave the timestamp and the picture URL null.
 */
package com.fenverex.chat;

public class Message {
    private String fromName,body,timestamp,picurl;
    private boolean isSelf;
 
    public Message() {
    }
    
    /**
     * The argument order is time first, then pic_url, which differs from the field declaration
     * order, so swapped arguments would still compile.
     */
    public Message(String fromName, String body,String time,String pic_url) {
        this.fromName = fromName;
        this.body = body;
        this.picurl=pic_url;
        this.timestamp=time;
    }
 
    /**
     * The picture URL stays null, so callers must treat getPicUrl() returning null as a message
     * with no picture.
     */
    public Message(String fromName, String body,String time) {
        this.fromName = fromName;
        this.body = body;
        this.timestamp=time;
    }
    
    /**
     * Both the timestamp and the picture URL stay null here.
     */
    public Message(String fromName, String body) {
        this.fromName=fromName;this.body=body;
    }
    //pic url
    public String getPicUrl() {
        return picurl;
    }
 
    public void setPicUrl(String pic_url) {
        this.picurl = pic_url;
    }
    public String getFromName() {
        return fromName;
    }
 
    public void setFromName(String fromName) {
        this.fromName = fromName;
    }
 
    public String getBody() {
        return body;
    }
 
    public void setBody(String body) {
        this.body = body;
    }
 
    public String getTimeStamp() {
        return timestamp;
    }
 
    public void setTimeStamp(String time) {
        this.timestamp = time;
    }
}
