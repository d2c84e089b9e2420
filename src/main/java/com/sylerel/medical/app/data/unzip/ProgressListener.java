/*
 * Single-method callback that DictionaryDatabase.unpack calls once per changed whole percent.
 */
package com.sylerel.medical.app.data.unzip;

/**
 * Told how far a long task has come.
 */
public interface ProgressListener {
    void onProgress(int percent);
}
