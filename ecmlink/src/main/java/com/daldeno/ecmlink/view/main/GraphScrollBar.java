/*
 * Keeps a horizontal scrollbar in two-way sync with a TimeNavModel: navigation changes reshape the
 * bar, and user moves of the bar set the model's center time. Model times are divided by 10000 to
 * give integer scrollbar units. Two flags stop each update from echoing back, since the bar
 * listener ignores changes made while the bar is being updated and the navigation listener ignores
 * changes made while the model is being updated. Without a model the thumb fills the whole track.
 */
package com.daldeno.ecmlink.view.main;

import com.daldeno.ecmlink.device.data.TimeNavListener;
import com.daldeno.ecmlink.device.data.TimeNavModel;

import javax.swing.BoundedRangeModel;
import javax.swing.JScrollBar;
import javax.swing.SwingConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class GraphScrollBar extends JScrollBar {
	/**
	 * One scrollbar unit is 10000 model time units, e.g. a center time of 250000 becomes value 25.
	 */
	private static final int NAV_TO_SCROLL_TIME_FACTOR = 10000;
	TimeNavModel navModel;
    boolean doingLocalScrollbarUpdate;
	boolean doingLocalNavUpdate;
	
	
	TimeNavListener navListener = new TimeNavListener() {
		public void navigationChanged(double centerTime,double widthTime,double totalTime) {
			updateScrollbarModel();
		}
	};
	ChangeListener barListener = new ChangeListener() {
		public void stateChanged(ChangeEvent changeevent) {
			updateNavModel();
		}
	};
	
	public GraphScrollBar() {
		super(SwingConstants.HORIZONTAL);
		updateScrollbarModel();
	}
	
	/**
	 * disconnect first detaches any earlier model; the bar listener is added only after the
	 * initial push into the bar.
	 */
	public synchronized void connect(TimeNavModel navModel) {
		disconnect();
		navModel.addTimeNavListener(navListener);
		this.navModel = navModel;
		updateScrollbarModel();
		getModel().addChangeListener(barListener);
	}
	
	public synchronized void disconnect() {
		if(navModel!=null) {
			navModel.removeTimeNavListener(navListener);
            getModel().removeChangeListener(barListener);
		}
		navModel = null;
		updateScrollbarModel();
	}
	
	private synchronized void updateScrollbarModel() {
        if(doingLocalNavUpdate) {
            return;
        }
        try {
            doingLocalScrollbarUpdate = true;
            // Range 0 to 100 with extent 100 makes the thumb fill the whole track.
            if(navModel==null) {
                BoundedRangeModel model = getModel();
                model.setValueIsAdjusting(true);
                model.setMinimum(0);
                model.setMaximum(100);
                model.setExtent(100);
                model.setValue(0);
                model.setValueIsAdjusting(false);
            } else {
                // The track spans total width time plus one view width, and the thumb is one view
                // width. Example: width 50000, total 200000 and center 100000 give maximum 25,
                // extent 5 and value 10, with a block step of round(0.75) = 1.
                int trackRange = (int)Math.round((navModel.getWidthTime()+navModel.getTotalWidthTime())/NAV_TO_SCROLL_TIME_FACTOR);
                int thumbWidth = (int)Math.round(navModel.getWidthTime()/NAV_TO_SCROLL_TIME_FACTOR);
                int thumbCenter =  (int)Math.round((navModel.getCenterTime())/NAV_TO_SCROLL_TIME_FACTOR);
                BoundedRangeModel model = getModel();
                // Marking the model as adjusting brackets the five changes into one burst.
                model.setValueIsAdjusting(true);
                model.setMinimum(0);
                model.setMaximum(trackRange);
                model.setExtent(thumbWidth);
                model.setValue(thumbCenter);
                model.setValueIsAdjusting(false);
                setBlockIncrement((int)Math.round((navModel.getWidthTime()*0.15)/NAV_TO_SCROLL_TIME_FACTOR));
                setUnitIncrement((int)Math.round((navModel.getWidthTime()*0.03)/NAV_TO_SCROLL_TIME_FACTOR));
            }
        } finally {
            doingLocalScrollbarUpdate = false;
        }
	}
	
	private synchronized void updateNavModel() {
        // The change came from updateScrollbarModel writing the bar, not from the user.
        if(doingLocalScrollbarUpdate) {
            return;
        }
		if(navModel==null) {
			return;
		}
        try {
            doingLocalNavUpdate = true;
            // Reverses the scaling, so value 10 sets a center time of 100000.
            double cardCenterTime =  getModel().getValue()*(double)NAV_TO_SCROLL_TIME_FACTOR;
            navModel.setCenterTime(cardCenterTime);
        } finally {
            doingLocalNavUpdate = false;
        }
	}
}
