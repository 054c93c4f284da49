/*
 * Callback that reports which topic was chosen, identified by its name.
 */
package com.fenverex.delvvapp;

public interface OnTopicSelectedListener {
    public void onTopicSelected(String topicName);
}
