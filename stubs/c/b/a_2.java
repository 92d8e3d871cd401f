// Stand-in for the download/request helper's entry point: starts request builders that okhttp3 carries out.
package c.b;

import c.b.b.b_2;

public class a_2 {

    public static b_2.j a(String url, String dirPath, String fileName) {
        return new b_2.j(url, dirPath, fileName);
    }

    public static b_2.k a(String url) {
        return new b_2.k(url);
    }
}
