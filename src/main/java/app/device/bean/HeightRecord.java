/*
 * Plain mutable record of one decoded height frame, filled field by field through setters. Every
 * field is also public, and there are no getters, so readers take the fields directly.
 */
package app.device.bean;

import java.util.Date;

/**
 * One height measurement decoded by HeightDecoder: height in cm, weight in kg (0 unless the frame
 * carries one), the frame's result value and its packet index and type.
 */
public class HeightRecord {

    public byte packetType;
    public byte packetIndex;
    public double height;
    public double weight;
    /**
     * Kept as the raw byte from the frame; nothing here maps it to a unit.
     */
    public byte unit;
    public double result;
    /**
     * Stays null until setMeasureTime is called; nothing in this class stamps it.
     */
    public Date measureTime;
    public String deviceId;
    public String deviceName;
    /**
     * Like deviceId and deviceName, this has no default and stays null unless its setter runs.
     */
    public String userId;

    public void setPacketType(byte packetType) {
        this.packetType = packetType;
    }

    public void setPacketIndex(byte packetIndex) {
        this.packetIndex = packetIndex;
    }

    public void setHeight(double height) {
        this.height = height;
    }

    public void setWeight(double weight) {
        this.weight = weight;
    }

    public void setUnit(byte unit) {
        this.unit = unit;
    }

    public void setResult(double result) {
        this.result = result;
    }

    public void setMeasureTime(Date measureTime) {
        this.measureTime = measureTime;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }
}
