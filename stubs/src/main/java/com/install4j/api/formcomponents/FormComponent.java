// Stands in for the install4j installer runtime's FormComponent (shown or hidden by a condition script).
package com.install4j.api.formcomponents;

public interface FormComponent {

    void setVisible(boolean visible);
}
