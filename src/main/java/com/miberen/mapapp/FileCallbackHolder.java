/*
 * Holds the callback type that reports success, a FileResult and the file concerned.
 */
package com.miberen.mapapp;

import files.FileResult;

import java.io.File;

public abstract class FileCallbackHolder {
    public interface Callback {
        void onResult(boolean success, FileResult fileResult, File file);
    }
}
