/*
 * Process-wide slot for one list of user-slot deletions. It holds the list reference only and
 * starts as null.
 */
package app.scale.config;

import java.util.List;

import sdk.scale.device.wsp.model.request.UserDeleteItem;

/**
 * The user slots to delete on the next user-scale connection. BleApi fills it before connecting;
 * the scale managers send the deletions once and then clear it.
 */
public class UserListCache {
    private static final UserListCache INSTANCE = new UserListCache();

    /**
     * Null until setList is first called, so readers must handle null as well as an empty list.
     */
    private List<UserDeleteItem> list;

    public static UserListCache getInstance() {
        return INSTANCE;
    }

    public List<UserDeleteItem> getList() {
        return list;
    }

    public void setList(List<UserDeleteItem> list) {
        this.list = list;
    }
}
