/*
 * A single static instance holding at most one MeasureListener. setListener replaces any earlier
 * listener, and passing null removes it.
 */
package app.scale.measure;

/**
 * Holds the one MeasureListener that ScaleMeasuredBean consults; none by default.
 */
public class MeasureListenerRegistry {

    private static final MeasureListenerRegistry INSTANCE = new MeasureListenerRegistry();

    /**
     * volatile, so a listener set on one thread is seen by readers on another thread without
     * locking.
     */
    private volatile MeasureListener listener;

    public static MeasureListenerRegistry getInstance() {
        return INSTANCE;
    }

    public MeasureListener getListener() {
        return listener;
    }

    public void setListener(MeasureListener listener) {
        this.listener = listener;
    }
}
