package app.sdk.scale.result;

/**
 * A result handed to {@link app.callback.ResultCallback}, such as a Bluetooth state.
 */
public interface ResultInfo {
}
