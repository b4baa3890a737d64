// Stand-in for Play services' MessageEvent: a message from a watch; a() gives its path.
package com.google.android.gms.wearable;

public class MessageEvent {

    private final String path;

    public MessageEvent(String path) {
        this.path = path;
    }

    public String a() {
        return path;
    }
}
