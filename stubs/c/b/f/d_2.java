// Stand-in for the download/request helper's download completion listener.
package c.b.f;

public interface d_2 {

    void a();
}
