/*
 * Stand-in for the response listener of the kongzue BaseOkHttp library, which no registry serves.
 * It is called on the main thread with the response body and a null exception on success, or with
 * a null body and the exception on failure.
 */
package com.kongzue.baseokhttp.listener;

public interface ResponseListener {
    void onResponse(String response, Exception error);
}
