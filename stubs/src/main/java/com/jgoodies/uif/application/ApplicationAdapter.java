/* Stands in for com.jgoodies.uif.application.ApplicationAdapter of the JGoodies UIF framework (not served by any
 * registry): a listener for the application's start and close, with empty default methods. */
package com.jgoodies.uif.application;

public class ApplicationAdapter {

    public void applicationStarting(ApplicationEvent e) {
        // Does nothing by default.
    }

    public void applicationClosing(ApplicationEvent e) {
        // Does nothing by default.
    }
}
