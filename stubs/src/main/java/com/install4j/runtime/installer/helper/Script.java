// Stands in for the install4j installer runtime's Script: the base of the installer's condition scripts.
package com.install4j.runtime.installer.helper;

import java.io.Serializable;

public abstract class Script implements Serializable {

    /** Called by the installer (see InstallerExample) with the context first, then the action, screen or form component. */
    protected abstract Object evaluate(Object[] args) throws Exception;
}
