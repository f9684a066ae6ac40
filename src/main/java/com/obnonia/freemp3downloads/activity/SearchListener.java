/*
 * Callback pair reporting either a search result string or a failure reason.
 */
package com.obnonia.freemp3downloads.activity;

public interface SearchListener {

    public void onSuccess(String result);

    public void onFail(String reason);
}
