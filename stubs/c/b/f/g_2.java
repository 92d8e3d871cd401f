// Stand-in for the download/request helper's JSON reply listener.
package c.b.f;

import org.json.JSONObject;

public interface g_2 {

    void a(JSONObject response);

    void a(c.b.d.a_2 error);
}
