/*
 * Single callback that delivers one ResultInfo result object.
 */
package app.callback;

import app.sdk.scale.result.ResultInfo;

/**
 * 结果回调
 */
public interface ResultCallback {

    void onResult(ResultInfo data);
}
