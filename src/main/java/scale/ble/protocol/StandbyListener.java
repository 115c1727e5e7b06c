package scale.ble.protocol;

/**
 * Adds a standby-change notification, which FoodDecoder sends on command 21.
 */
public interface StandbyListener extends MeasureListener {

    void onStandbyChanged(boolean enabled);

}
