// Stand-in for Facebook's Android SDK's HttpMethod: the sign-in service cannot be had here; the app only reads
// from the Graph API.
package com.facebook;

public enum HttpMethod {
    /**
     * Only GET; the SDK also has POST and DELETE.
     */
    GET
}
