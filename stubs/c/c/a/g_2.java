// Stand-in for the guide overlay's builder: the target to highlight, the dimming, the highlight shape and the steps.
package c.c.a;

import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class g_2 {

    /** Visibility listener. */
    public interface b_2 {
        void a();

        void onDismiss();
    }

    View target;
    int alpha = 150;
    int cornerRadius;
    int padding;
    boolean circle;
    b_2 listener;
    final List<c_2> components = new ArrayList<>();

    public g_2 a(View target) {
        this.target = target;
        return this;
    }

    public g_2 a(int alpha) {
        this.alpha = alpha;
        return this;
    }

    public g_2 b(int cornerRadius) {
        this.cornerRadius = cornerRadius;
        return this;
    }

    public g_2 d(int padding) {
        this.padding = padding;
        return this;
    }

    public g_2 c(int shape) {
        circle = shape == 1;
        return this;
    }

    public g_2 a(b_2 listener) {
        this.listener = listener;
        return this;
    }

    public g_2 a(c_2 component) {
        components.add(component);
        return this;
    }

    public f_2 a() {
        return new f_2(this);
    }
}
