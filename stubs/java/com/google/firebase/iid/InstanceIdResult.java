// Stand-in for Firebase, which cannot run here (Google's servers are not available).
package com.google.firebase.iid;

public interface InstanceIdResult {
    String getToken();
}
