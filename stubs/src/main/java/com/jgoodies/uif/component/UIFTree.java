/* Stands in for com.jgoodies.uif.component.UIFTree of the JGoodies UIF framework (not served by any registry):
 * a JTree over a model, with handles shown at the root. */
package com.jgoodies.uif.component;

import javax.swing.JTree;
import javax.swing.tree.TreeModel;

public class UIFTree extends JTree {

    public UIFTree(TreeModel model) {
        super(model);
        setShowsRootHandles(true);
    }
}
