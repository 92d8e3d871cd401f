// Stand-in for the download/request helper's download progress listener; totalBytes <= 0 when the size is unknown.
package com.androidnetworking.interfaces;

public interface DownloadProgressListener {

    void onProgress(long bytesDownloaded, long totalBytes);
}
