// Stand-in for the guide overlay's step component: the view shown beside the highlighted target and where it goes.
// a(): side of the target (4 = below, otherwise above); b(), c(): x and y offsets in dp;
// d(): horizontal fit (48 = centred on the target, 32 = aligned to its end, otherwise its start).
package c.c.a;

import android.view.LayoutInflater;
import android.view.View;

public interface c_2 {

    View a(LayoutInflater inflater);

    int a();

    int b();

    int c();

    int d();
}
