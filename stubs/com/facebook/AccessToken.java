// Stand-in for the Facebook SDK (not the vendor's code): nobody signs in here, so there is never
// a current access token.
package com.facebook;

public class AccessToken {

    private AccessToken() {
    }

    public static AccessToken getCurrentAccessToken() {
        return null;
    }

    public boolean isExpired() {
        return true;
    }
}
