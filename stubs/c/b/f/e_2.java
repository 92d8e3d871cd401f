// Stand-in for the download/request helper's download progress listener; totalBytes <= 0 when the size is unknown.
package c.b.f;

public interface e_2 {

    void a(long bytesDownloaded, long totalBytes);
}
