// Stand-in for Play services' Task: the location stand-in finishes its work at once, so a listener
// added to its task is called straight away.
package com.google.android.gms.tasks;

import android.app.Activity;

public class Task<T> {
    public Task<T> addOnCompleteListener(Activity activity, OnCompleteListener<T> listener) {
        listener.onComplete(this);
        return this;
    }
}
