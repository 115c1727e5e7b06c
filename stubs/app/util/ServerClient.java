// Stand-in for the client of the maker's licence server, which cannot be reached here: every request
// is refused.
package app.util;

public class ServerClient {
    public static String requestConfig(String appId) throws Exception {
        throw new Exception("licence server unavailable: request for " + appId + " refused");
    }
}
