// Stand-in for the download/request helper's download completion listener.
package com.androidnetworking.interfaces;

public interface DownloadListener {

    void onDownloadComplete();
}
