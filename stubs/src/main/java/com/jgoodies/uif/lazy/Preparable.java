/* Stands in for com.jgoodies.uif.lazy.Preparable of the JGoodies UIF framework (not served by any registry):
 * a task that a BackgroundLoader runs. */
package com.jgoodies.uif.lazy;

public interface Preparable {

    void prepare();
}
