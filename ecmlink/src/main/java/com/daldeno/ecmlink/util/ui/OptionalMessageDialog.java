/*
 * Information dialog whose text and title come from a resource bundle by message id, with an
 * optional "Always show this message" checkbox tied to a per-message user preference. The static
 * methods keep one PreferencesAdapter per id in a class-wide table. Each is stored under the
 * "messages" preference node as the id plus ".isShowing" and defaults to true, so callers can
 * check isShowingMsg before opening a dialog. The cancel button, the checkbox, the OK text and the
 * message arguments are plain fields read while the content is built.
 */
package com.daldeno.ecmlink.util.ui;

import com.jgoodies.binding.adapter.PreferencesAdapter;
import com.jgoodies.binding.adapter.ToggleButtonAdapter;
import com.jgoodies.binding.value.ValueModel;
import com.jgoodies.forms.builder.ButtonBarBuilder;
import com.jgoodies.forms.builder.PanelBuilder;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;
import com.jgoodies.uif.AbstractDialog;
import com.jgoodies.uif.application.Application;
import com.jgoodies.uifextras.util.UIFactory;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.text.MessageFormat;
import java.util.Hashtable;
import java.util.ResourceBundle;
import java.util.prefs.Preferences;

import javax.swing.ButtonModel;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.UIManager;

public final class OptionalMessageDialog extends AbstractDialog {
	private static final String IS_SHOWING_KEY_EXT	= "isShowing";
    private static final Boolean IS_SHOWING_DEFAULT	= Boolean.TRUE;
    private static final String TITLE_KEY_EXT = "title";
    private static final String PREFERENCES_NODE = "messages";
    
    /**
     * Cache of preference models by message id, shared by every dialog and static caller so they
     * all see one model per id.
     */
    private static Hashtable showingMsgModels = new Hashtable();
    
    private String msgId;
    private Object[] msgArgs;
    /**
     * buildButtonBar and buildMainPanel read these options, so a change has effect only before the
     * content is built.
     */
    private boolean doCancel = false;
    private boolean optionDisplayed = true;
    private String okText;
    private final ResourceBundle bundle;
     
    // Instance creation **************************************************** 

    public OptionalMessageDialog( Frame owner, String msgId, ResourceBundle bundle) {
        // Default title, replaced below by the bundle entry whose key is the id plus ".title".
        super( owner, "Information");
        this.bundle = bundle;
        
        String title = bundle.getString( 
            msgId + "." + TITLE_KEY_EXT);
        
        if ( title != null) {
            setTitle( title);
        }
        this.msgId = msgId;
    }

    public boolean isDoCancel() {
		return doCancel;
	}

	public void setDoCancel(boolean doCancel) {
		this.doCancel = doCancel;
	}
	
	public boolean isOptionDisplayed() {
		return optionDisplayed;
	}

	public void setOptionDisplayed( boolean optionDisplayed) {
		this.optionDisplayed = optionDisplayed;
	}

	public String getOkText() {
		return okText;
	}

	public void setOkText( String okText) {
		this.okText = okText;
	}
    
	public void setMessageArgs( Object[] msgArgs) {
        this.msgArgs = msgArgs;
    }
	
	public static boolean isShowingMsg( String msgId) {
        // Reads the stored preference, which is true unless false was stored for this id.
        return getIsShowingMsgModel( msgId).getBoolean();
    }
    
    public static void setShowingMsg( String msgId, boolean shown) {
        getIsShowingMsgModel( msgId).setBoolean( shown);
    }

    
    public static PreferencesAdapter getIsShowingMsgModel( String msgId) {
        PreferencesAdapter prefModel = 
        	(PreferencesAdapter)showingMsgModels.get( msgId);
        // Created on first request and reused afterwards; e.g. id "saveWarning" maps to the key
        // "saveWarning.isShowing".
        if ( prefModel == null) {
	        Preferences msgsPrefs = 
	        	Application.getUserPreferences().node( PREFERENCES_NODE);
	        prefModel = new PreferencesAdapter(
	            msgsPrefs, 
	        	msgId + "." + IS_SHOWING_KEY_EXT, 
	            IS_SHOWING_DEFAULT);
	        showingMsgModels.put( msgId, prefModel);
        }
        return prefModel;
    }

    
    // Building sub-panels *************************************************

    protected JComponent buildContent() {
        JPanel panel = new JPanel( new BorderLayout( 10, 10));
        panel.add( buildMainPanel(), BorderLayout.CENTER);
        panel.add( buildButtonBar(), BorderLayout.SOUTH);
        return panel;
    }

    private JPanel buildMainPanel() {
        // The id itself is the bundle key of the message body.
        String text = bundle.getString(msgId);
        if ( text == null) {
            text = "Failed to find message text";
        }
        if ( msgArgs != null) {
            // With arguments, the text goes through MessageFormat: "{0} maps saved" with argument
            // 3 becomes "3 maps saved", and single quotes act as MessageFormat quoting.
            text = new MessageFormat( text).format( msgArgs);
        }
        JTextArea textArea = UIFactory.createMultilineLabel( text);

        JLabel labelIcon = new JLabel();
        labelIcon.setIcon( UIManager.getIcon( "OptionPane.informationIcon"));

        // An icon column, a 10 dlu gap, then the text column; both cells are aligned to the top.
        FormLayout layout = new FormLayout(
                "pref, 10dlu, pref",  // columns
                "pref"); // rows
        PanelBuilder builder = new PanelBuilder( layout);
        builder.getPanel().setOpaque( false);

        CellConstraints cc = new CellConstraints();
        builder.add( labelIcon, cc.xy( 1, 1, "fill, top"));
        builder.add( textArea, cc.xy( 3, 1, "fill, top"));

        return builder.getPanel();
    }

    private JComponent buildButtonBar() {
        ButtonBarBuilder builder = new ButtonBarBuilder();
        builder.setDefaultButtonBarGapBorder();
        builder.addUnrelatedGap();
        
        // The checkbox sits at the left and appears only while optionDisplayed is true.
        if ( isOptionDisplayed()) {
	        JCheckBox alwaysShowClb = new JCheckBox( "Always show this message");
	        alwaysShowClb.setModel( createShowMsgButtonModel( getIsShowingMsgModel( msgId)));
	        builder.addFixed( alwaysShowClb);
	        builder.addUnrelatedGap();
        }

        //   Right Aligned
        builder.addGlue();
        // Without custom okText a standard OK button is used; otherwise an accept button is
        // labeled with that text.
        builder.addGridded( (okText == null) ? createOKButton( true) : createAcceptButton( okText, true));

        if ( doCancel) {
        	builder.addGridded( createCancelButton());
        }

        return builder.getPanel();
    }

    // Model Creation ******************************************************

    private ButtonModel createShowMsgButtonModel( ValueModel shownModel) {
        // The checkbox edits a buffered copy made by the dialog's buffer method, not the
        // preference model directly.
        ValueModel bufferedShownModel = buffer( shownModel);
        return new ToggleButtonAdapter( bufferedShownModel);
    }
}
