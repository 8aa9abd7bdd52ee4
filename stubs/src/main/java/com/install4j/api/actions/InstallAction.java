// Stands in for the install4j installer runtime's InstallAction (cast target of the condition scripts).
package com.install4j.api.actions;

public interface InstallAction {
}
