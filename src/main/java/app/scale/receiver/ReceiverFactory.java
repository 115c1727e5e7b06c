/*
 * Hands out one shared ReceiverFactory through a nested holder class and creates ScaleDevice
 * instances on request.
 */
package app.scale.receiver;

public class ReceiverFactory {

    public static class SingletonHolder {
        public static ReceiverFactory INSTANCE = new ReceiverFactory();

        public static ReceiverFactory getInstance() {
            return INSTANCE;
        }
    }

    public static ReceiverFactory getInstance() {
        return SingletonHolder.getInstance();
    }


    public ReceiverFactory() {
    }

    /**
     * Returns a new ScaleDevice on every call; nothing is cached.
     */
    public ScaleDevice createDevice() {
        return new ScaleDevice();
    }
}
