/*
 * Single callback that takes an integer result code and its message.
 */
package app.callback;

public interface ErrorCallback {

    void onFailure(int code, String msg);
}
