/*
 * Eagerly created singleton holding at most one SessionInfo; setSession replaces the current
 * session, and passing null clears it.
 */
package scale.ble.device.manager;

/**
 * Holds the current {@link SessionInfo}. Without one, the decoder skips the stored-data sync.
 */
public class SessionManager {
    private static final SessionManager INSTANCE = new SessionManager();

    private SessionInfo session;

    public static SessionManager getInstance() {
        return INSTANCE;
    }

    public SessionInfo getSession() {
        return session;
    }

    public void setSession(SessionInfo session) {
        this.session = session;
    }
}
