// Stand-in for the Facebook SDK's ShareContent (not served here): the base type ShareDialog takes.
package com.facebook.share.model;

public abstract class ShareContent {
}
