/* Stands in for com.jgoodies.uif.application.ApplicationAdapter of the JGoodies UIF framework (not served by any
 * registry): a listener for the application's close, with an empty default method. */
package com.jgoodies.uif.application;

public class ApplicationAdapter {

    public void applicationClosing(ApplicationEvent e) {
        // Does nothing by default.
    }
}
