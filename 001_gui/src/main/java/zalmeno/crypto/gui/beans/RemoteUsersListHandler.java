package zalmeno.crypto.gui.beans;

import zalmeno.crypto.gui.model.ListHandler;

import java.util.List;

/**
 * Observable list of the remote-signature user names shown in the settings.
 */
public class RemoteUsersListHandler extends ListHandler<String> {

    public List<String> getUsers() {
        return getList(String.class);
    }
}
