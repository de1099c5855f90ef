/*
 * Receives an upload's outcome: onSuccess after completion, onError with failure text.
 */
package com.ralmevo.androidaws;

public interface AndroidAWSUploaderCallback {

    void onError(String output);
    void onSuccess(String output);
}
