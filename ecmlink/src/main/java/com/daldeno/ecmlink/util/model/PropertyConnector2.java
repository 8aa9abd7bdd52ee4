package com.daldeno.ecmlink.util.model;

import com.jgoodies.binding.beans.BeanUtils;
import com.jgoodies.binding.beans.PropertyAccessException;
import com.jgoodies.binding.beans.PropertyNotFoundException;

import java.beans.IntrospectionException;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyDescriptor;
import java.beans.PropertyVetoException;

/**
 * Keeps a property of one bean in sync with a property of another bean by
 * listening for property changes on both.  Either side may be marked
 * read-only, in which case changes only flow towards the other side.  An
 * optional value filter is applied on the way to bean2 and unfiltered on
 * the way to bean1.
 */
public class PropertyConnector2 implements PropertyChangeListener {
    private final Object bean1;
    private final Object bean2;
    private final String property1Name;
    private final String property2Name;
    private final boolean readOnlyBean1;
    private final boolean readOnlyBean2;
    private final PropertyDescriptor property1Descriptor;
    private final PropertyDescriptor property2Descriptor;
    private ObjectFilter valueFilter;

    //  The bean currently being written by propertyChange, so that the
    //  events it fires in response are ignored and don't bounce back.
    private Object pclBeanBeingUpdated = null;

    /**
     * Connects the property of the first bean with the property of the
     * second.  When one is updated, the other follows suit.
     *
     * @param bean1        source bean 1
     * @param property1Name    property on source bean 1
     * @param bean2        source bean 2
     * @param property2Name    property on source bean 2
     */
    public PropertyConnector2(Object bean1, String property1Name,
                                           Object bean2, String property2Name) {
        this(bean1, property1Name, false, bean2, property2Name, false);
    }

    public PropertyConnector2(Object bean1, String property1Name, boolean readOnlyBean1,
                                           Object bean2, String property2Name, boolean readOnlyBean2) {
        if (bean1 == null) {
            throw new NullPointerException("Bean1 must not be null.");
        }
        if (bean2 == null) {
            throw new NullPointerException("Bean2 must not be null.");
        }
        if (property1Name == null) {
            throw new NullPointerException("PropertyName1 must not be null.");
        }
        if (property2Name == null) {
            throw new NullPointerException("PropertyName2 must not be null.");
        }
        // Connecting a property to itself would make each write echo straight back into the same
        // property, so only that one combination is rejected.
        if (bean1 == bean2 && property1Name.equals(property2Name)) {
            throw new IllegalArgumentException("Cannot connect a bean property to itself on the " +
                    "same bean.");
        }
        this.bean1 = bean1;
        this.bean2 = bean2;
        this.property1Name = property1Name;
        this.property2Name = property2Name;
        this.readOnlyBean1 = readOnlyBean1;
        this.readOnlyBean2 = readOnlyBean2;
        this.property1Descriptor = getPropertyDescriptor(bean1, property1Name);
        this.property2Descriptor = getPropertyDescriptor(bean2, property2Name);
        // A side counts as writable only if it is not marked read-only and its property has a
        // setter.
        boolean updateable1 = !readOnlyBean1 && property1Descriptor.getWriteMethod() != null;
        boolean updateable2 = !readOnlyBean2 && property2Descriptor.getWriteMethod() != null;
        // At least one side must be writable, otherwise the connector could never move a value
        // anywhere.
        if (!(updateable1 || updateable2)) {
            throw new IllegalArgumentException("Cannot connect two read-only properties.");
        }
        // The connector registers itself on both beans, so it stays reachable from them until
        // release() is called.
        addPropertyChangeHandler(bean1, this);
        addPropertyChangeHandler(bean2, this);
    }

    /**
     * Connects the property of the first bean with the property of the
     * second.  When one is updated, the other follows suit.
     *
     * @param bean1        source bean 1
     * @param property1Name    property on source bean 1
     * @param bean2        source bean 2
     * @param property2Name    property on source bean 2
     */
    public static void connect(Object bean1, String property1Name
                , Object bean2, String property2Name) {
        // The new connector is not returned, so it cannot be released later and stays attached for
        // the beans' lifetime.
        new PropertyConnector2(bean1, property1Name, bean2, property2Name);
    }

    public ObjectFilter getValueFilter() {
        return valueFilter;
    }

    public void setValueFilter(ObjectFilter valueFilter) {
        this.valueFilter = valueFilter;
    }

    public Object getBean1() {
        return bean1;
    }

    public Object getBean2() {
        return bean2;
    }

    public String getProperty1Name() {
        return property1Name;
    }

    public String getProperty2Name() {
        return property2Name;
    }

    //  Copies the value of property two into property one
    public void updateProperty1() {
        // updateProperty1 and updateProperty2 copy the value once without going through
        // propertyChange, so pclBeanBeingUpdated is not set while they write.
        Object value = BeanUtils.getValue(bean2, property2Descriptor);
        setValueSilently(bean1, property1Descriptor, value);
    }

    //  Copies the value of property one into property two
    public void updateProperty2() {
        Object value = BeanUtils.getValue(bean1, property1Descriptor);
        setValueSilently(bean2, property2Descriptor, value);
    }

    /**
     * Release the property connector. Removes the receiver as listener from
     * both source beans.
     */
    public void release() {
        removePropertyChangeHandler(bean1, this);
        removePropertyChangeHandler(bean2, this);
    }

    private static void addPropertyChangeHandler(Object bean,
                    PropertyChangeListener listener) {
        if (bean != null) {
            BeanUtils.addPropertyChangeListener(bean, listener);
        }
    }

    private static void removePropertyChangeHandler(Object bean,
                    PropertyChangeListener listener) {
        if (bean != null) {
            BeanUtils.removePropertyChangeListener(bean, listener);
        }
    }

    //  Values written to bean1 are unfiltered, values written to bean2 are filtered
    private synchronized void setValueSilently(Object bean,
                    PropertyDescriptor descriptor, Object value) {
        // A property without a setter is skipped silently, so a read-only target never fails.
        if (descriptor.getWriteMethod() != null) {
            if (valueFilter != null) {
                // The direction is decided by identity with bean1; when bean1 and bean2 are the
                // same object, every write is unfiltered.
                if (bean == bean1) {
                    try {
                        // The current value of property one is passed so the filter can rebuild a
                        // full value from the filtered one.
                        value = valueFilter.unfilter(value,
                                BeanUtils.getValue(bean1, property1Descriptor));
                    } catch (Exception ex) {
                        //  Couldn't unfilter for whatever reason;  property one
                        //  keeps its value.
                        return;
                    }
                } else {
                    // Unlike unfilter, an exception thrown by filter is not caught and reaches the
                    // caller.
                    value = valueFilter.filter(value);
                }
            }
            try { BeanUtils.setValue(bean, descriptor, value); } catch (PropertyVetoException ex) {
                throw PropertyAccessException.createWriteAccessException(bean, value, descriptor, ex);
            }
        }
    }

    private static PropertyDescriptor getPropertyDescriptor(
            Object root, String propertyName) {
        try {
            return BeanUtils.getPropertyDescriptor(root.getClass(), propertyName);
        } catch (IntrospectionException ex) {
            throw new PropertyNotFoundException(propertyName, root, ex);
        }
    }


    // Implementing the PropertyChangeListener interface

    /**
     * Notifies that one of the source bean's properties has changed.
     * Updates the other bean's property if the change occurred in the
     * observed bean property, otherwise does nothing.
     *
     * @param event    the property change event to handle
     */
    public synchronized void propertyChange(PropertyChangeEvent event) {
        boolean bean1Updated;
        // Events from any bean other than the two connected ones are ignored.
        if (event.getSource() == bean1) {
            bean1Updated = true;
        } else if (event.getSource() == bean2) {
            bean1Updated = false;
        } else {
            return;
        }

        //  Ignore events that are results of my own updates.
        if (event.getSource() == pclBeanBeingUpdated)
            return;

        //  If updates can't happen on the target bean, quit now before we do
        //  any saving or filtering of values from the source bean.
        if (bean1Updated && readOnlyBean2 || !bean1Updated && readOnlyBean1)
            return;
        Object changedBean = bean1Updated ? bean1 : bean2;
        Object writeBean   = bean1Updated ? bean2 : bean1;
        PropertyDescriptor changedPropertyDescriptor = bean1Updated ? property1Descriptor : property2Descriptor;
        PropertyDescriptor writePropertyDescriptor   = bean1Updated ? property2Descriptor : property1Descriptor;
        String changedPropertyName = changedPropertyDescriptor.getName();
        // A null property name means "possibly everything changed", so it is handled like a change
        // to the watched property.
        if (event.getPropertyName() != null
                && !event.getPropertyName().equals(changedPropertyName)) {
            return;
        }
        Object newValue = event.getNewValue();
        // A null new value is re-read from the bean, so a property that really became null is read
        // back as whatever the getter returns.
        if (newValue == null) {
            newValue = BeanUtils.getValue(changedBean, changedPropertyDescriptor);
        }
        try {
            // This must be set before the write and cleared in finally, otherwise the event the
            // target fires would be treated as a fresh change and copied back.
            pclBeanBeingUpdated = writeBean;
            setValueSilently(writeBean, writePropertyDescriptor, newValue);
        } finally {
            pclBeanBeingUpdated = null;
        }
    }

}
