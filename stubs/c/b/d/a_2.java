// Stand-in for the download/request helper's error, handed to c.b.f.g_2 when a request fails.
package c.b.d;

public class a_2 extends Exception {

    public a_2(String message) {
        super(message);
    }

    public a_2(Throwable cause) {
        super(cause);
    }
}
