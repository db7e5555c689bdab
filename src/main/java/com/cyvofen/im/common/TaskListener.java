/*
 * Callback pair reporting a task's outcome, with the same payload type on success and failure.
 */
package com.cyvofen.im.common;

public interface TaskListener<T> {

    void onSuccess(T data);

    void onFailed(T data);

}
