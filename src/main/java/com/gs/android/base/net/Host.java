package com.gs.android.base.net;

/**
 * The GS server's addresses: settings, pointed by the game at the server it talks to.
 */
public class Host {
    /** Sign-in, roles and the SDK's events. */
    public static String apiHost = "http://localhost:8080";
    /** Orders and purchase verification. */
    public static String payHost = "http://localhost:8080";
    /** The pages opened in the browser: customer service and the user agreement. */
    public static String webHost = "http://localhost:8080";
}
