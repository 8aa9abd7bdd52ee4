package com.daldeno.ecmlink.util.model;

import com.daldeno.ecmlink.device.records.Float8Field;
import com.jgoodies.binding.BindingUtils;
import com.jgoodies.binding.value.ValueModel;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.lang.ref.Reference;
import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Logger;

/**
 * Used to intercept the value of a ValueModel (subject), filter
 * this value with one or more value filters, and provide the
 * subject value to the client as an indirect subject value as it passes
 * through a set of filters on the way to the client from the subject.  Also
 * provides a method of resetting the local value.<p/>
 * <p/>
 * The setFilterBypassValues method provides a mechanism to bypass the local
 * filters on particular values.  Specify the bypass local value
 * and the bypass subject value, making sure the subject value is (or
 * can be) the value that the filter chain would normally unfilter
 * to.  By doing so, the rest of the unfilter chain is skipped and
 * the subject value is explicitly set.
 */
public class ValueModelPlug
		implements ValueModel, UnpluggableValueModel
{
	/**
	 * This becomes null after unplug; most methods then log a warning and do nothing.
	 */
	protected ValueModel subjectModel;
	protected Object localValue;
	protected Object bypassSubjectValue;
	protected Object bypassLocalValue;
	protected Object bypassPrototypeValue;
	protected boolean bypassInstalled;
	protected ArrayList listeners;
	protected boolean useWeakRefs;
	//  Filters applied in order from subject to local value, and in
	//  reverse order from local value to subject
	protected ArrayList filters;
	protected boolean autoUnplug = true;

	//  Precludes the local value reset while we are updating the
	//  subject ourselves
	protected int ignorePropertyChangeCnt = 0;

	protected boolean debug = false;
	protected String debugPrefix = null;

	private static final Logger logger =
			Logger.getLogger(ValueModelPlug.class.getName());

	private PropertyChangeListener localValueResetListener = new PropertyChangeListener() {
		public void propertyChange(PropertyChangeEvent evt) {
			if (debug) logger.info(debugPrefix + "propertyChange notify, ignoreCnt=" + ignorePropertyChangeCnt);
			if (ignorePropertyChangeCnt == 0) {
				resetLocalValue();
			}
		}
	};

	/**
	 * Shared by all plugs; weak listener references are queued here once they are collected, and
	 * refThread processes them.
	 */
	protected static ReferenceQueue refQ = new ReferenceQueue();
	private static ArrayList weakModelPlugs = new ArrayList();
	//  Removes collected weak listeners and auto-unplugs plugs left without listeners
	private static Thread refThread = new Thread() {
		public void run() {
			while (true) {
				try {
					// remove() blocks until a listener has been collected. The break exits after
					// the first auto-unplug because the collected reference belongs to one plug.
					Reference ref = refQ.remove();
					ArrayList plugs;
					synchronized (weakModelPlugs) {
						plugs = new ArrayList(weakModelPlugs);
					}
					for (Iterator i = plugs.iterator(); i.hasNext();) {
						ValueModelPlug valueModelPlug = (ValueModelPlug) i.next();
						// Each plug is locked on its own, without the registry lock held, so
						// unplug can take the registry lock in turn.
						synchronized (valueModelPlug) {
							if (valueModelPlug.listeners != null
									&& valueModelPlug.listeners.remove(ref)
									&& valueModelPlug.isAutoUnplug()
									&& valueModelPlug.listeners.size() == 0)
							{
								valueModelPlug.unplug();
								break;
							}
						}
					}
				} catch (InterruptedException ie) {}
			}
		}
	};

	static {
		refThread.setName("ValueModelPlug refThread");
		// As a daemon thread it does not keep the JVM from exiting.
		refThread.setDaemon(true);
		refThread.start();
	}

	/**
	 * Plugs into the given subject model.
	 *
	 * @param subjectModel	the subject model to plug into
	 * @param filters		the ArrayList of filters to apply to the data on the way to the local value
	 */
	public ValueModelPlug(ValueModel subjectModel, ArrayList filters) {
		this(subjectModel, filters, false);
	}

	/**
	 * Plugs into the given subject model.
	 *
	 * @param subjectModel	the subject model to plug into
	 * @param filters		the ArrayList of filters to apply to the data on the way to the local value
	 * @param useWeakRefs	should weak references be used when keeping listener info
	 */
	public ValueModelPlug(ValueModel subjectModel, ArrayList filters, boolean useWeakRefs) {
		this.subjectModel = subjectModel;
		// The reset listener is added before the filters are set, so a change fired during
		// construction could call resetLocalValue while filters is still null;
		// filterSingleSubjectValue allows for this.
		this.subjectModel.addValueChangeListener(localValueResetListener);
		this.useWeakRefs = useWeakRefs;
		if (this.useWeakRefs) {
			synchronized (weakModelPlugs) {
				weakModelPlugs.add(this);
			}
		}
		if (filters == null) {
			this.filters = new ArrayList();
		} else {
			// The filter list is copied, so later changes to the caller's list do not affect this
			// plug.
			this.filters = new ArrayList(filters);
		}
		// Computes the first local value; no listeners exist yet, so no one is notified.
		resetLocalValue();
	}

	public ValueModel getSubject() {
		return subjectModel;
	}

	/**
	 * Adds the filter to the chain of filters for this plug.
	 * The new filter is added to the end of the filter list.
	 *
	 * @param valueFilter new filter to add to the chain.
	 */
	public synchronized void addObjectFilter(ObjectFilter valueFilter) {
		filters.add(valueFilter);
		resetLocalValue();
	}

	/**
	 * Adds the filter to the chain of filters for this plug
	 * at the requested position.  0 is first, "length" is last.
	 *
	 * @param i position of the new filter.
	 * @param valueFilter new filter to add to the chain.
	 */
	public synchronized void addObjectFilter(int i, ObjectFilter valueFilter) {
		filters.add(i, valueFilter);
		resetLocalValue();
	}

	/**
	 * Returns the list of filters for this plug.
	 *
	 * @return a copy of the filter list.
	 */
	public synchronized List getFilterList() {
		// The copy is shallow, so the filter objects themselves are shared with this plug.
		return (List) filters.clone();
	}

	/**
	 * Disconnects this plug from its subject and drops all listeners.
	 * When weak references are used, this is also done automatically once
	 * no listeners remain.
	 */
	public synchronized void unplug() {
		if (debug) logger.info(debugPrefix + "Unplugging from subject");
		if (listeners != null) {
			// Weak listeners are dropped too, so refThread will not find their references in this
			// plug any more.
			listeners.clear();
			listeners = null;
		}
		if (subjectModel != null) {
			// The listener is removed before subjectModel is cleared, because
			// removeSubjectModelListener needs the subject.
			removeSubjectModelListener();
			subjectModel = null;
		} else {
			logger.warning("unplug called with null subject!");
		}
		if (useWeakRefs) {
			synchronized (weakModelPlugs) {
				weakModelPlugs.remove(this);
			}
		}
	}

	protected synchronized void removeSubjectModelListener() {
		if (subjectModel != null && localValueResetListener != null) {
			subjectModel.removeValueChangeListener(localValueResetListener);
		}
	}

	public boolean isAutoUnplug() {
		return autoUnplug;
	}

	public void setAutoUnplug(boolean autoUnplug) {
		this.autoUnplug = autoUnplug;
	}

	/**
	 * Method targeted at subject values that are Float8Field objects.
	 *
	 * @return the next step value perceived by the user as being one
	 * unit of display larger than the current value.
	 */
	public synchronized Object nextStepValue() {
		return stepValue(true);
	}

	/**
	 * Method targeted at subject values that are Float8Field objects.
	 *
	 * @return the next step value perceived by the user as being one
	 * unit of display smaller than the current value.
	 */
	public synchronized Object previousStepValue() {
		return stepValue(false);
	}

	private Object stepValue(boolean forward) {
		ValueModel vm = subjectModel;
		Object ourValue = getValue();
		Object subjValue = ourValue;
		// Without a Float8Field subject this returns the current local value unchanged.
		if (vm != null && vm instanceof Float8Field) {
			Float8Field f8f = (Float8Field) vm;
			Float sourceValue = (Float) f8f.getValue();
			Float targetValue = forward ? f8f.nextStepValue(sourceValue)
					: f8f.previousStepValue(sourceValue);
			//  Filter the plain target value through the filter list
			subjValue = filterSingleSubjectValue(targetValue);
			//  Then, if the subject value is equal to the current values,
			//  go one step further in the chosen direction and try again
			while(subjValue.equals(ourValue) && !sourceValue.equals(targetValue)) {
				sourceValue = targetValue;
				targetValue = forward ? f8f.nextStepValue(sourceValue)
						: f8f.previousStepValue(sourceValue);
				//  Filter the plain target value through the filter list
				subjValue = filterSingleSubjectValue(targetValue);
			}
		} else {
			logger.warning("stepValue called with null or non-Float8Field subject!");
		}
		return subjValue;
	}

	public synchronized Object nextStepValue(Number increment) {
		ValueModel vm = subjectModel;
		if (vm == null) {
			logger.warning("nextStepValue(stepAmount) called with null subject!");
			return getValue();
		}
		Object subjVal = vm.getValue();
		// The bypass subject is a marker, so arithmetic is done on the prototype value instead.
		if (bypassInstalled && subjVal == bypassSubjectValue) {
			subjVal = bypassPrototypeValue;
		}
		if (subjVal == null || !(subjVal instanceof Number)) {
			logger.warning("nextStepValue(stepAmount) called with null subject value!");
			return getValue();
		}
		Number subjectValueN = (Number) subjVal;
		//  So we don't fire an event if we wind up back where we started.
		Object ourVal = getValue();
		Number answerVal = subjectValueN;
		if (subjectValueN instanceof Integer) {
			answerVal = new Integer(subjectValueN.intValue()
					+ increment.intValue());
		} else if (subjectValueN instanceof Float) {
			answerVal = new Float(subjectValueN.floatValue()
					+ increment.floatValue());
		} else if (subjectValueN instanceof Double) {
			answerVal = new Double(subjectValueN.doubleValue()
					+ increment.doubleValue());
		} else {
			logger.warning("nextStepValue(stepAmount) called with non Integer, Float or Double value!");
		}
		Object filteredVal = filterSingleSubjectValue(answerVal);
		//  Equality check between the filtered answer and the original local value
		if (filteredVal.equals(ourVal)) {
			//  No event fired... same value as started with...
			return ourVal;
		}
		setValue(filteredVal);
		return getValue();
	}

	/**
	 * The bypass values enable the filter chain to be bypassed and the
	 * bypass subject value to be very explicitly set.
	 *
	 * @param subjValue   the subject value that this bypass value shadows
	 * @param localValue  the local value to allow explicit setting of
	 * @param prototype   the prototype value obtained from the subject model when
	 * a value of subjValue is observed
	 */
	public void setFilterBypassValues(Object subjValue,
			Object localValue,
			Object prototype) {
		this.bypassInstalled = true;
		this.bypassSubjectValue = subjValue;
		this.bypassPrototypeValue = prototype;
		this.bypassLocalValue = localValue;
		resetLocalValue();
	}

	public void setDebug(int id) {
		debug = true;
		debugPrefix = "(" + Integer.toString(id) + ") ";
		logger.info(debugPrefix + "setDebug on new instance");
	}

	public Object getValue() {
		return localValue;
	}

	public synchronized void setValue(Object newValue) {
		if (debug) logger.info(debugPrefix + "New value: " + newValue);
		ValueModel subjectModel = this.subjectModel;
		if (subjectModel != null) {
			try {
				Object subjValue = subjectModel.getValue();
				// The prototype stands in for the marker so that unfilters which rebuild a value
				// from the current subject value get something they can use.
				if (bypassInstalled && subjValue == bypassSubjectValue) {
					subjValue = bypassPrototypeValue;
				}
				subjValue = unfilterSingleLocalValue(newValue, subjValue);
				//  The above call may throw an unfiltering exception
				//  that will be caught by the rest of this block.
				try {
					ignorePropertyChangeCnt++;
					if (debug) logger.info(debugPrefix + "New subject value: " + subjValue);
					subjectModel.setValue(subjValue);
					// The local value is recomputed from the subject so it shows what the subject
					// actually accepted, which may differ from newValue.
					resetLocalValue();
				} finally {
					ignorePropertyChangeCnt--;
				}
			} catch (Exception ex) {
				//	Reset the local value
				if (debug) logger.info(debugPrefix + "setValue exception: " + ex);
				// On failure, listeners get the unchanged local value with a null old value, so
				// any editor showing a rejected entry is set back.
				firePropertyChange(null, getValue());
			}
		} else {
			logger.warning("setValue called with null subject!");
		}
	}

	private final synchronized Object unfilterSingleLocalValue(Object newValue, Object subjValue)
			throws Exception
	{
		// A bypass match skips the whole unfilter chain and gives the exact subject marker.
		if (bypassInstalled && BindingUtils.equals(newValue, bypassLocalValue)) {
			return bypassSubjectValue;
		}
		if (debug) logger.info(debugPrefix + "Unfilter on " + newValue);
		if (newValue != null && filters != null) {
			// Unfilters run last to first so that they undo the filter chain in reverse order.
			for (int i = filters.size() - 1; i >= 0; i--) {
				ObjectFilter filter = (ObjectFilter) filters.get(i);
				newValue = filter.unfilter(newValue, subjValue);
			}
		}
		if (debug) logger.info(debugPrefix + "Unfilter produced " + newValue);
		return newValue;
	}

	public synchronized void resetLocalValue() {
		if (debug) logger.info(debugPrefix + "Reset local value");
		ValueModel subjectModel = this.subjectModel;
		if (subjectModel != null) {
			Object subjValue = subjectModel.getValue();
			if (debug) logger.info(debugPrefix + "Raw local subject value: " + subjValue);
			Object finalValue = filterSingleSubjectValue(subjValue);
			if (debug) logger.info(debugPrefix + "Filtered value: " + finalValue);
			localValue = finalValue;
			// Old value is null, so an event is fired on every reset even when the value did not
			// change.
			firePropertyChange(null, finalValue);
		} else {
			logger.warning(debugPrefix + "resetLocalValue called with null subject!");
		}
	}

	private final synchronized Object filterSingleSubjectValue(Object subjValue) {
		// Compared with BindingUtils.equals here but with == in setValue and nextStepValue, so an
		// equal but distinct subject value maps to the bypass here and not there.
		if (bypassInstalled && BindingUtils.equals(subjValue, bypassSubjectValue)) {
			return bypassLocalValue;
		}
		if (subjValue != null && filters != null) {
			for (Iterator i = filters.iterator(); i.hasNext();) {
				ObjectFilter objectFilter = (ObjectFilter) i.next();
				subjValue = objectFilter.filter(subjValue);
			}
		}
		return subjValue;
	}

	public synchronized void addPropertyChangeListener(PropertyChangeListener listener) {
		addValueChangeListener(listener);
	}

	public synchronized void removePropertyChangeListener(PropertyChangeListener listener) {
		removeValueChangeListener(listener);
	}

	public synchronized void addValueChangeListener(PropertyChangeListener listener) {
		if (debug) logger.info(debugPrefix + "Adding: " + listener.toString());
		// Listeners added after unplug are not stored at all.
		if (subjectModel != null) {
			if (listeners == null) {
				listeners = new ArrayList();
			}
			if (useWeakRefs) {
				// Registered with refQ so refThread can drop the entry once the listener has been
				// garbage collected.
				listeners.add(new WeakReference(listener, refQ));
				if (debug) logger.info(debugPrefix + "  Added weak listener");
			} else {
				listeners.add(listener);
				if (debug) logger.info(debugPrefix + "  Added strong listener");
			}
		} else {
			logger.warning("addValueChangeListener called with null subject!");
		}
	}

	public synchronized void removeValueChangeListener(PropertyChangeListener listener) {
		if (debug) logger.info(debugPrefix + "Removing: " + listener.toString());
		if (listener != null && listeners != null) {
			for (Iterator i = listeners.iterator(); i.hasNext();) {
				Object obj = i.next();
				if (obj instanceof Reference) {
					obj = ((Reference) obj).get();
				}
				if (obj == listener) {
					i.remove();
					if (debug) logger.info(debugPrefix + "  Found and removed listener");
				}
			}
			// With weak references, removing the last listener auto-unplugs the plug for good;
			// later listeners are then ignored.
			if (useWeakRefs && listeners.size() == 0 && isAutoUnplug()) {
				if (debug) logger.info(debugPrefix + "Auto-unplug invoked");
				unplug();
			}
		}
	}

	protected void firePropertyChange(Object oldValue, Object newValue) {
		if (debug) logger.info(debugPrefix + "Fire change: " + newValue);
		// An event is skipped only when both values are non-null and equal.
		if (oldValue != null && newValue != null && oldValue.equals(newValue)) {
			return;
		}
		firePropertyChangeEvent(
				new PropertyChangeEvent(this, "value", oldValue, newValue));
	}

	protected synchronized void firePropertyChangeEvent(PropertyChangeEvent evt) {
		if (debug) logger.info(debugPrefix + "Fire change event: " + evt);
		// Iterates over a copy, so listeners can add or remove listeners from inside a callback.
		Collection listeners = (this.listeners == null) ? null : new ArrayList(this.listeners);
		if (listeners != null) {
			for (Iterator i = listeners.iterator(); i.hasNext();) {
				Object obj = i.next();
				if (obj instanceof Reference) {
					obj = ((Reference) obj).get();
				}
				// Collected weak listeners are skipped here; refThread removes their entries
				// later.
				if (obj != null) {
					PropertyChangeListener listener = (PropertyChangeListener) obj;
					if (debug) logger.info(debugPrefix + "Calling listener: " + listener);
					listener.propertyChange(evt);
				}
			}
		}
	}

	public PropertyChangeListener getLocalValueResetListener() {
		return localValueResetListener;
	}

	public boolean hasEqualValues(ValueModelPlug vmp) {
		return (localValue == null) ? vmp.localValue == null : localValue.equals(vmp.localValue);
	}
}
