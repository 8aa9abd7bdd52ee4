// Stands in for the install4j installer runtime's FormEnvironment (cast target of the condition scripts).
package com.install4j.api.formcomponents;

public interface FormEnvironment {
}
