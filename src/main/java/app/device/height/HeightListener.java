/*
 * Adds the decoded-record callback to the HeightSensor callbacks and commands.
 */
package app.device.height;

import app.device.bean.HeightRecord;

public interface HeightListener extends HeightSensor{
    void onHeightData(HeightRecord bean);
}
