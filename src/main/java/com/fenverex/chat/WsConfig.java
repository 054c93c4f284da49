/*
 * Holds a single constant WebSocket endpoint address for the chat package.
 */
package com.fenverex.chat;

public class WsConfig {
	
    public static final String URL_WEBSOCKET = "ws://app3.chatserver.example:8084/socket/test3";
    
}
