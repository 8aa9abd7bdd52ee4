/* Stands in for com.jgoodies.uif.application.ApplicationEvent of the JGoodies UIF framework (not served by any
 * registry): the event handed to application listeners when the application starts or closes. */
package com.jgoodies.uif.application;

import java.util.EventObject;

public class ApplicationEvent extends EventObject {

    public ApplicationEvent(Object source) {
        super(source);
    }
}
