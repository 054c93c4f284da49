/*
 * Empty class with no fields or methods.
 */
package com.fenverex.lockscreen;

public class StoryView {
}
