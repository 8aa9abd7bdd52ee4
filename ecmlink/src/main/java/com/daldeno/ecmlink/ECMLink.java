/*
 * Desktop entry point built on the JGoodies application framework. main installs a class loader
 * for the user resources directory, picks a look-and-feel strategy, derives a numeric version
 * property and boots an instance of this starter. In the hooks overridden here, launchApplication
 * creates the main model, actions and main frame, then opens files named on the command line or
 * announced later through the install4j startup listener. It finishes by starting background
 * preparation. Command-line arguments reach launchApplication only through the static appArgs
 * field, which main sets before boot.
 */
package com.daldeno.ecmlink;

import com.daldeno.ecmlink.control.MainActions;
import com.daldeno.ecmlink.model.FilenameModel;
import com.daldeno.ecmlink.model.MainModel;
import com.daldeno.ecmlink.util.BasicStrings;
import com.daldeno.ecmlink.util.UserHomeClassLoader;
import com.daldeno.ecmlink.util.ui.ExternalLinkContentViewerUI;
import com.daldeno.ecmlink.view.main.MainFrame;
import com.daldeno.ecmlink.view.main.SetupWelcomePanel;
import com.install4j.api.launcher.StartupNotification;
import com.jgoodies.looks.LookUtils;
import com.jgoodies.uif.AbstractFrame;
import com.jgoodies.uif.application.Application;
import com.jgoodies.uif.application.ApplicationConfiguration;
import com.jgoodies.uif.application.ApplicationDescription;
import com.jgoodies.uif.laf.ExtUIManager;
import com.jgoodies.uif.laf.LookChoiceStrategies;
import com.jgoodies.uif.lazy.BackgroundLoader;
import com.jgoodies.uif.lazy.Preparables;
import com.jgoodies.uif.osx.OSXApplicationMenu;
import com.jgoodies.uif.splash.LogSplash;
import com.jgoodies.uif.splash.Splash;
import com.jgoodies.uifextras.convenience.DefaultApplicationStarter;
import com.jgoodies.uifextras.convenience.SetupManager;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

import javax.swing.SwingUtilities;

public class ECMLink extends DefaultApplicationStarter {

	/**
	 * Assigned in launchApplication; configurePreparation dereferences it, so it must run after
	 * that assignment.
	 */
	private MainModel mainModel;

	static ApplicationConfiguration appConf = new ApplicationConfiguration(
					"daldeno/ecmlink",		// Application name
					"com/daldeno/ecmlink/view/main/",	// Help resource base path
					"Help.hs",			// A local "helpset.hs" file in the above help resource base path
					null										// The toolbar's default look, for example: "large.toolbar"
			);

	/**
	 * Raw arguments from main; each is treated as a path of a file to open once the main frame is
	 * open.
	 */
	static String[] appArgs;

	protected void configureLogging() {
		// Logging is intentionally left unconfigured.
	}

	protected void configureSplash() {
		Splash.setProvider(new LogSplash());
	}

	protected AbstractFrame createMainFrame() {
		return new MainFrame();
	}

	protected void initializeActions() {
		OSXApplicationMenu.register(
				MainActions.getAction("openAboutDialog"),
				MainActions.getAction("openPreferences"),
				MainActions.getAction("exitApp"));
	}

	// Bulk Preparations *****************************************************

	/**
	 * Configures and runs a background loader that prepares actions, initializes
	 * defaults and menus, finds supported look&feels, and runs the
	 * main model's initializers.
	 */
	private void configurePreparation() {
		// Loader steps are added in order: actions, UI defaults, menus, supported look-and-feels,
		// then the model's own initializers, before start is called.
		BackgroundLoader loader = new BackgroundLoader();

		loader.add(Preparables.createEagerActionReader());
		loader.add(Preparables.createUIDefaultsInitializer());
		loader.add(Preparables.createMenuInitializer());
		loader.add(Preparables.createSupportedLafsReader());
		mainModel.addInitializers(loader);

		loader.start();
	}

	protected void launchApplication() {
		// Actions are initialized before the main frame is created. The frame is made the default
		// parent before checkSetup and build, and the model starts only after the frame is built.
		Splash.setNote("Creating Models", 30);
		mainModel = MainModel.getInstance();

		Application.fireApplicationStarting();
		Splash.setNote("Initializing Actions\u2026", 50);
		initializeActions();
		AbstractFrame mainFrame = createMainFrame();
		Application.setDefaultParentFrame(mainFrame);
		checkSetup();
		Splash.setNote("Building UI\u2026", 60);
		mainFrame.build();
		mainModel.startUp();
		Splash.setNote("Finishing\u2026", 90);
		mainFrame.open();

		if ((appArgs != null) && (appArgs.length > 0)) {
			// Relative paths are resolved against the working directory now. Opening them is
			// deferred to the Swing event thread.
			final File[] files = new File[appArgs.length];
			for (int x = 0; x < files.length; x++) {
				files[x] = new File(appArgs[x]).getAbsoluteFile();
			}

			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					MainModel.getInstance().getMainActions().openFiles(files, true);
				}
			});
		}

		StartupNotification.registerStartupListener(new StartupNotification.Listener() {
			public synchronized void startupPerformed(final String param) {
				// Every double quote is stripped from the incoming parameter, so a quoted path
				// such as "/tmp/run 1.elg" becomes /tmp/run 1.elg before it is made absolute.
				String fixedParam = BasicStrings.replace(param, "\"", "");
				final File file = new File(fixedParam).getAbsoluteFile();
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						MainModel.getInstance().getMainActions().openFiles(
								new File[] { file }, true);
					}
				});
			}
		});

		configurePreparation();
	}

	public static void main(String[] args) {
		try {
			// A class loader over the user resources directory becomes this thread's context
			// loader, with the previous context loader as its parent. A malformed URL only prints
			// a trace, and startup continues with the old loader.
			URL[] urls = new URL[1];
			URL url = new File(FilenameModel.buildUserResourcesPath()).toURL();
			urls[0] = url;
			ClassLoader parent = Thread.currentThread().getContextClassLoader();
			UserHomeClassLoader urlCL = new UserHomeClassLoader(urls, parent);
			Thread.currentThread().setContextClassLoader(urlCL);
		} catch (MalformedURLException ex) {
			ex.printStackTrace();
		}

		// Mac uses the default look choice strategy; every other platform uses the fixed XP
		// strategy.
		if (LookUtils.IS_OS_MAC) {
			ExtUIManager.setLookChoiceStrategy(LookChoiceStrategies.DEFAULT);
		} else {
			ExtUIManager.setLookChoiceStrategy(LookChoiceStrategies.FIXED_XP);
		}

		appArgs = args;

		ExternalLinkContentViewerUI.registerViewer();
		SetupManager.setWelcomePanel(new SetupWelcomePanel());

		// The version comes from the ecmlink.version system property, defaulting to v3, and is
		// used unchanged as the revision string.
		String fullVersionString = System.getProperty("ecmlink.version", "v3");
		String revString = fullVersionString;

		// Create "16 bit" version number:
		try {
			// A number is produced only when the string has a second dot after its first. The text
			// between the first and second dots is the major part, everything after the second dot
			// is the minor part, and they are packed as major*0x100+minor in hex. For 1.2.3 that
			// is 0x200+3, stored as "203". The default v3 has no dot and sets nothing, and any
			// unparsable piece is swallowed by the catch, also leaving the property unset.
			int firstDotIdx = fullVersionString.indexOf('.');
			if (firstDotIdx != -1 && fullVersionString.length() > firstDotIdx + 2) {
				int secondDotIdx = fullVersionString.indexOf('.', firstDotIdx + 1);
				if (secondDotIdx != -1) {
					int majorNum = Integer.parseInt(fullVersionString.substring(firstDotIdx + 1, secondDotIdx));
					int minorNum = Integer.parseInt(fullVersionString.substring(secondDotIdx + 1));
					String vhexString = Integer.toHexString(((majorNum * 0x100) + minorNum));
					System.setProperty("ecmlink.versionnum", vhexString);
				}
			}
		} catch (Exception ex) {
			//ignore
		}

		ApplicationDescription ad = new ApplicationDescription(
				"ecmlink",					// Application key
				"ECMLink",					// User-friendly application name
				"v3",						// User-friendly version string
				revString,					// Revision string
				"ECMLink application", 		// User-friendly short description of this application
				"© 2002-2016",					// Copyright info
				"Example Vendor",			// Company
				"http://www.vendor.example",	// Application homepage
				"contact@vendor.example"		// Contact (mailto:, URI or simple e-mail)
		);
		// boot hands control to the framework with this description and the static configuration.
		ECMLink platform = new ECMLink();
		platform.boot(ad, appConf);
	}
}
