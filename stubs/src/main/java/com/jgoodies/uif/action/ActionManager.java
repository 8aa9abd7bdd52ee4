/* Stands in for com.jgoodies.uif.action.ActionManager of the JGoodies UIF framework (not served by any registry),
 * written from its callers: a global registry of actions by id. get(id) returns the very object registered.
 * Registering reads the display values from the given Action bundle (ActionReader); without a bundle argument
 * from the application's default bundle <resource path of the configuration>Action. */
package com.jgoodies.uif.action;

import java.util.HashMap;
import java.util.Map;
import java.util.ResourceBundle;

import javax.swing.Action;

import com.jgoodies.uif.util.ResourceUtils;

public final class ActionManager {

    /** Marks a registration whose values may be read late; this stand-in reads them at once. */
    public static final Object LAZY = new Object();

    private static final Map<String, Action> actions = new HashMap<String, Action>();

    private ActionManager() {
    }

    public static synchronized Action get(String id) {
        return actions.get(id);
    }

    public static Action register(String id, Action action) {
        return register(id, action, ResourceUtils.getBundle("Action"));
    }

    public static synchronized Action register(String id, Action action, ResourceBundle bundle) {
        ActionReader.readAndPutValues(action, bundle, id);
        actions.put(id, action);
        return action;
    }

    public static Action register(String id, Action action, ResourceBundle bundle, Object lazy) {
        return register(id, action, bundle);
    }
}
