package scale.ble.protocol;

/**
 * Declares a start and stop pair with no arguments or results.
 */
public interface ProtocolSession {

    void start();

    void stop();

}
