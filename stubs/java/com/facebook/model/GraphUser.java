// Stand-in for the Facebook SDK's GraphUser: the user fields the app reads (stubs/, not the
// vendor's code).
package com.facebook.model;

public interface GraphUser {

    String getName();

    String getUsername();
}
