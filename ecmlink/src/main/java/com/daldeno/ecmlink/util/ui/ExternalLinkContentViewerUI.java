/*
 * Routes activated JavaHelp hyperlinks with mailto, http or ftp protocols to the system's external
 * applications through java.awt.Desktop, which is reached by reflection. Every other event or
 * protocol goes to the base viewer. registerViewer installs this class as the content viewer UI
 * only when the Desktop class can be loaded.
 */
package com.daldeno.ecmlink.util.ui;

import com.daldeno.ecmlink.util.ReflectionUtils;

import java.net.URI;
import java.net.URL;

import javax.help.JHelpContentViewer;
import javax.help.SwingHelpUtilities;
import javax.help.plaf.basic.BasicContentViewerUI;
import javax.swing.JComponent;
import javax.swing.event.HyperlinkEvent;
import javax.swing.plaf.ComponentUI;

/**
 * Help content viewer UI that opens mailto, http and ftp links in the
 * system's external applications.
 */
public class ExternalLinkContentViewerUI extends BasicContentViewerUI {

    /**
     * Swing's UI lookup calls this factory, so the component passed in must be a
     * JHelpContentViewer.
     */
    public static ComponentUI createUI(JComponent comp) {
        return new ExternalLinkContentViewerUI((JHelpContentViewer) comp);
    }

    public ExternalLinkContentViewerUI(JHelpContentViewer c) {
        super(c);
    }

    @Override
    public void hyperlinkUpdate(HyperlinkEvent e) {

        if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
            // Any throwable is swallowed, for example a URL that fails URI parsing, and control
            // then falls through to the base handling.
            try {
                URL url = e.getURL();

                // The protocol match ignores case and covers only these three, so https and file
                // links go to the base viewer.
                if (url.getProtocol().equalsIgnoreCase("mailto") ||
                    url.getProtocol().equalsIgnoreCase("http") ||
                    url.getProtocol().equalsIgnoreCase("ftp")) {
                    Object desktopSupported = ReflectionUtils.invokeMethodIfThere("java.awt.Desktop", "isDesktopSupported");
                    if (desktopSupported != null && (Boolean) desktopSupported) {
                        Object desktopInstance = ReflectionUtils.invokeMethodIfThere("java.awt.Desktop", "getDesktop");
                        if (desktopInstance != null)
                            ReflectionUtils.invokeMethod(desktopInstance, "browse", new Class[]{URI.class}, new Object[]{new URI(url.toString())});

                    }
                    // Returning here skips the base viewer even when Desktop is unsupported, so a
                    // matching link then opens nothing.
                    return;
                }
            } catch (Throwable ignored) {
            }
        }
        super.hyperlinkUpdate(e);
    }

    public static void registerViewer() {
        try {
            // Loading the class first means that on a runtime without it, the default viewer stays
            // registered.
            Thread.currentThread().getContextClassLoader().loadClass("java.awt.Desktop");
            SwingHelpUtilities.setContentViewerUI(ExternalLinkContentViewerUI.class.getName());
        } catch (ClassNotFoundException e) {
            // java.awt.Desktop not available; keep the default viewer
        }
    }
}
