package com.daldeno.ecmlink.util.model;

import com.daldeno.ecmlink.util.ReflectionUtils;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.EventListener;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

/**
 * Used to add a listener in such a way that the listened-to Object doesn't
 * prevent the listener from being garbage collected. If the listener becomes
 * garbage it is automatically removed from the listened-to Object. Without using
 * WeakListeners, you can eliminate a memory leak problem by adding your listener,
 * keeping a reference to the listener, and removing it some time (like when the
 * doc is closed or the panel is hidden) before the listener becomes inaccessible.
 * usage: WeakListeners.addPropertyChangeListener(someListener, someObjectWithPropertyChangeSupport)
 *        WeakListeners.addPropertyChangeListener(someListener, someBean, someBoundPropertyName)
 *        WeakListeners.addListDataListener(someListener, someListModel)
 */
public class WeakListeners implements PropertyChangeListener, ListDataListener
{
  //persistent instance vars
  private final WeakReference listenerRef, beanRef;
  private final String propertyName, type;
  private static final String TYPE_VALUE_CHANGE_LISTENER = "valueChange";
  private static final String TYPE_PROPERTY_CHANGE_LISTENER = "propertyChange";
  private static final String TYPE_LIST_DATA_LISTENER = "listDataChange";
  /**
   * Per-instance lock, so cleanups of different wrappers do not block each other.
   */
  Object checkAndRemoveMutex = new Object();

  //constant array of classes used to call add/removeXXXListener methods in bean
  static final Class unboundPropertyParmTypes[] = {PropertyChangeListener.class};
  static final Class boundPropertyParmTypes[] = {String.class, PropertyChangeListener.class};
  static final Class listDataParmTypes[] = {ListDataListener.class};

  //class vars used to check and remove listener if listener is gc'ed
  private static ReferenceQueue refQ = new ReferenceQueue();
  private static ArrayList weakListeners = new ArrayList();
  private static Thread refThread = new Thread() //daemon thread to check the listeners
  {
    public void run()
    {
      while (true)
      {
        try
        {
          // One queued reference wakes a scan of every wrapper, so one scan may clean up several
          // collected listeners; the dequeued reference itself is not used.
          refQ.remove(); //blocks until a cleared reference is available on the queue
          ArrayList list = null;
          synchronized (weakListeners)
          {
            // Iterating over a copy lets checkAndRemoveListener lock weakListeners and remove
            // entries without a ConcurrentModificationException.
            list = new ArrayList(weakListeners);
          }
          Iterator iterator = list.iterator();
          while (iterator.hasNext())
            ((WeakListeners)iterator.next()).checkAndRemoveListener();
        } catch (InterruptedException e) {}
      }
    }
  };

  static
  {
    refThread.setName("WeakListeners refThread");
    // As a daemon the endless loop never keeps the JVM from exiting.
    refThread.setDaemon(true);
    refThread.start();
  }

  /**
   * @param listener should not be an anonymous object
   * @param bean An object. Not necessarilly a bean. This object must allow this
   *         method call to succeed: bean.addValueChangeListener(listener)
   * @return the listener just added
   */
  public static PropertyChangeListener addValueChangeListener(PropertyChangeListener listener, Object bean)
  {
    // The wrapper is built and recorded in weakListeners before the add call, so if the add fails
    // it stays listed until its listener is collected.
    WeakListeners wpcl = new WeakListeners(listener, bean, null, TYPE_VALUE_CHANGE_LISTENER);
    ReflectionUtils.invokeMethod(bean, "addValueChangeListener",
        unboundPropertyParmTypes, new Object[]{wpcl});
    return wpcl;
  }

  /**
   * @param listener should not be an anonymous object
   * @param bean bean class that conforms to bean-pattern specs
   * @param propertyName add listener for this bound property
   * @return the listener just added
   */
  public static PropertyChangeListener addPropertyChangeListener(PropertyChangeListener listener, Object bean, String propertyName)
  {
    WeakListeners wpcl = new WeakListeners(listener, bean, propertyName, TYPE_PROPERTY_CHANGE_LISTENER);
    ReflectionUtils.invokeMethod(bean, "addPropertyChangeListener",
        boundPropertyParmTypes, new Object[]{propertyName, wpcl});
    return wpcl;
  }

  /**
   * @param listener should not be an anonymous object
   * @param bean bean class that conforms to bean-pattern specs
   * @return the listener just added
   */
  public static PropertyChangeListener addPropertyChangeListener(PropertyChangeListener listener, Object bean)
  {
    WeakListeners wpcl = new WeakListeners(listener, bean, null, TYPE_PROPERTY_CHANGE_LISTENER);
    ReflectionUtils.invokeMethod(bean, "addPropertyChangeListener",
        unboundPropertyParmTypes, new Object[]{wpcl});
    return wpcl;
  }

  /**
   * @param listener should not be an anonymous object
   * @param listModel List model that conforms to bean-pattern specs
   * @return the listener just added
   */
  public static ListDataListener addListDataListener(ListDataListener listener, Object listModel)
  {
    WeakListeners wpcl = new WeakListeners(listener, listModel, null, TYPE_LIST_DATA_LISTENER);
    ReflectionUtils.invokeMethod(listModel, "addListDataListener",
        listDataParmTypes, new Object[]{wpcl});
    return wpcl;
  }

  private WeakListeners(EventListener listener, Object bean, String propertyName, String type)
  {
    // Only the listener reference is registered with refQ, so the cleanup thread wakes just when a
    // wrapped listener is collected, never for a collected bean.
    this.listenerRef = new WeakReference(listener, refQ);
    // The bean is held weakly too, so this wrapper never keeps the listened-to object alive; if
    // the bean goes first, no remove call is made.
    this.beanRef = new WeakReference(bean);
    this.propertyName = propertyName;
    this.type = type;
    synchronized (weakListeners)
    {
      weakListeners.add(this);
    }
  }

  public void propertyChange(PropertyChangeEvent evt)
  {
    PropertyChangeListener l = (PropertyChangeListener)getCheckedListener();
    if (l != null)
      l.propertyChange(evt);
  }

  public void contentsChanged(ListDataEvent lde)
  {
    ListDataListener l = (ListDataListener)getCheckedListener();
    if (l != null)
      l.contentsChanged(lde);
  }

  public void intervalAdded(ListDataEvent lde)
  {
    ListDataListener l = (ListDataListener)getCheckedListener();
    if (l != null)
      l.intervalAdded(lde);
  }

  public void intervalRemoved(ListDataEvent lde)
  {
    ListDataListener l = (ListDataListener)getCheckedListener();
    if (l != null)
      l.intervalRemoved(lde);
  }

  /**
   * Returns null once the listener is collected, and then takes the wrapper off the bean on the
   * calling thread rather than waiting for the cleanup thread.
   */
  private EventListener getCheckedListener()
  {
    EventListener listener = (EventListener)listenerRef.get();
    if (listener == null)
      checkAndRemoveListener();
    return listener;
  }

  private void checkAndRemoveListener()
  {
    synchronized (checkAndRemoveMutex)
    {
      Object bean = beanRef.get();
      if ((bean != null) && (listenerRef.get() == null))
      {
        // Clearing beanRef first makes a second call see a null bean and skip, so the remove runs
        // at most once even when the cleanup thread and an event dispatch both notice the dead
        // listener.
        beanRef.clear();
        try
        {
          // Identity comparison works because type is only ever set from the three constants
          // above.
          if (type == TYPE_VALUE_CHANGE_LISTENER)
            removeValueChangeListener(bean);
          else if (type == TYPE_PROPERTY_CHANGE_LISTENER)
            removePropertyChangeListener(bean);
          else if (type == TYPE_LIST_DATA_LISTENER)
            removeListDataListener(bean);
        } catch (Exception e)
        {
          Logger.getLogger(WeakListeners.class.getName()).log(Level.WARNING, "removeListener exception", e);
        } finally
        {
          // Dropping this wrapper from the static list runs even if the reflective remove throws,
          // so a failing bean cannot make the list grow forever.
          synchronized (weakListeners)
          {
            weakListeners.remove(this);
          }
        }
      }
      else if (listenerRef.get() == null)
      {
        synchronized (weakListeners)
        {
          weakListeners.remove(this);
        }
      }
    }
  }

  private void removeListDataListener(Object bean) throws NoSuchMethodException, IllegalAccessException, InvocationTargetException
  {
    Method removeMethod = bean.getClass().getMethod("removeListDataListener", listDataParmTypes);
    removeMethod.invoke(bean, this);
  }

  private void removePropertyChangeListener(Object bean) throws NoSuchMethodException, IllegalAccessException, InvocationTargetException
  {
    Method removeMethod;
    if (propertyName == null)
    {
      removeMethod = bean.getClass().getMethod("removePropertyChangeListener", unboundPropertyParmTypes);
      removeMethod.invoke(bean, this);
    } else
    {
      removeMethod = bean.getClass().getMethod("removePropertyChangeListener", boundPropertyParmTypes);
      removeMethod.invoke(bean, propertyName, this);
    }
  }

  private void removeValueChangeListener(Object bean) throws NoSuchMethodException, IllegalAccessException, InvocationTargetException
  {
    Method removeMethod = bean.getClass().getMethod("removeValueChangeListener", unboundPropertyParmTypes);
    removeMethod.invoke(bean, this);
  }

}
