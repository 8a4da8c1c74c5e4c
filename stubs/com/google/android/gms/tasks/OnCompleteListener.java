// Stand-in for Google Play services' OnCompleteListener (outside code not available here).
package com.google.android.gms.tasks;

public interface OnCompleteListener<T> {
    void onComplete(Task<T> task);
}
