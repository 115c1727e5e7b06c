/*
 * One process-wide slot for the current scale's data processor, stored as a plain Object so any
 * processor type fits; setProcessor replaces it and getBleCallback narrows it on read.
 */
package app.sdk.scale.registry;

import scale.ble.device.service.BleCallback;

/**
 * Keeps the data processor of the scale now connected, so that code outside its manager (the
 * connection receiver) can reach it. Only a Wi-Fi capable processor is handed out as a
 * {@link BleCallback}.
 */
public class ProcessorRegistry {
    private static final ProcessorRegistry INSTANCE = new ProcessorRegistry();

    private Object processor;

    public static ProcessorRegistry getInstance() {
        return INSTANCE;
    }

    /**
     * Replaces the registered processor; null clears it.
     */
    public void setProcessor(Object processor) {
        this.processor = processor;
    }

    public BleCallback getBleCallback() {
        // instanceof is false for null, so both an empty slot and a processor that is not a
        // BleCallback give null.
        return processor instanceof BleCallback ? (BleCallback) processor : null;
    }
}
