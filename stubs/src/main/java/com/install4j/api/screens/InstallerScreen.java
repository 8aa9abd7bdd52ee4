// Stands in for the install4j installer runtime's InstallerScreen (cast target of the condition scripts).
package com.install4j.api.screens;

public interface InstallerScreen {
}
