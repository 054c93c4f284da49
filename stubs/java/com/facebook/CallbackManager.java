// Stand-in for the Facebook SDK's CallbackManager (not served here): the app only keeps a field of
// this type.
package com.facebook;

public interface CallbackManager {
}
