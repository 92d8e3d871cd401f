// Stand-in for the download/request helper's request priority.
package c.b.b;

public enum f_2 {
    MEDIUM,
    HIGH
}
