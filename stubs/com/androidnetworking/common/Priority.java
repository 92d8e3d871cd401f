// Stand-in for the download/request helper's request priority.
package com.androidnetworking.common;

public enum Priority {
    MEDIUM,
    HIGH
}
