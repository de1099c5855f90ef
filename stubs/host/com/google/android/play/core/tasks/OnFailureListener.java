// Stand-in for the store's task listener.
package com.google.android.play.core.tasks;

public interface OnFailureListener
{
    void onFailure(Exception exception);
}
