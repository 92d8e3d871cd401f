// Stand-in for the download/request helper's error, handed to JSONObjectRequestListener when a request fails.
package com.androidnetworking.error;

public class ANError extends Exception {

    public ANError(String message) {
        super(message);
    }

    public ANError(Throwable cause) {
        super(cause);
    }
}
