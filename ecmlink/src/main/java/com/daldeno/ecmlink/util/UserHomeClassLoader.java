/*
 * Child-first class loader. A null parent makes URLClassLoader look only in the bootstrap loader
 * and the given URLs. The stored parent is consulted only when that lookup fails for a class or a
 * single resource. Resource enumeration returns both sets, with its own URLs first.
 */
package com.daldeno.ecmlink.util;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Enumeration;
import java.util.Vector;

public class UserHomeClassLoader extends URLClassLoader {
    final ClassLoader delegate;

    public UserHomeClassLoader(URL[] urls, ClassLoader parent) {
        // Passing null drops the usual parent-first delegation, so classes in these URLs win over
        // copies visible to the parent.
        super(urls, null);   // do not delegate to parent classloader

        this.delegate = parent;
    }

    @Override
    public URL getResource(String name)
    {
        URL url = super.getResource(name);
        if (url == null) {
            url = delegate.getResource(name);
        }
        return url;
    }

    @Override
    public InputStream getResourceAsStream(String name)
    {
        InputStream stream = super.getResourceAsStream(name);
        if (stream == null) {
            stream = delegate.getResourceAsStream(name);
        }
        return stream;
    }

    public Class loadClass(String name) throws ClassNotFoundException {
        try {
            return super.loadClass(name);
        } catch (ClassNotFoundException e) {
            // Any class not found among the URLs is tried on the delegate, whose
            // ClassNotFoundException then reaches the caller.
            return delegate.loadClass(name);
        }
    }

    @Override
    public Enumeration findResources(String name) throws IOException
    {
        // Own URLs are gathered before the delegate's, so callers taking the first match get the
        // local copy.
        Vector urls = new Vector();
        Enumeration en1 = super.findResources(name);
        while(en1.hasMoreElements()) {
            urls.add(en1.nextElement());
        }

        // also retrieve URLs from parent and add to list
        Enumeration en2 = delegate.getResources(name);
        while(en2.hasMoreElements()) {
            urls.add(en2.nextElement());
        }
        return urls.elements();
    }
}
