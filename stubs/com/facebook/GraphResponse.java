// Stand-in for the Facebook SDK (not the vendor's code): a Graph API response. None is ever made.
package com.facebook;

public class GraphResponse {

    private GraphResponse() {
    }
}
