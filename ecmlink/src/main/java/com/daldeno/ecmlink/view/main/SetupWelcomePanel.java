/*
 * Welcome page of a setup wizard. It paints a gradient background, and build lays out an HTML
 * welcome text beside a logo, with the wizard's own content component in a full-width row
 * underneath. The text and the icon are loaded by key through ResourceUtils.
 */
package com.daldeno.ecmlink.view.main;

import com.jgoodies.forms.builder.PanelBuilder;
import com.jgoodies.forms.factories.Borders;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;
import com.jgoodies.uif.util.ResourceUtils;
import com.jgoodies.uifextras.convenience.SetupManager;
import com.jgoodies.uifextras.panel.GradientBackgroundPanel;

import java.awt.Color;
import java.awt.Graphics;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTextPane;

public class SetupWelcomePanel extends GradientBackgroundPanel implements SetupManager.WizardPanel
{
    private JLabel logo;
    private JTextPane welcomeText;
    
    /**
     * Runs from build rather than the constructor, so each call to build creates fresh label and
     * text components.
     */
    private void initComponents()
    {
        logo =  new JLabel(ResourceUtils.getIcon("logo.icon"));
        String welcomeString = ResourceUtils.getString("license.welcome.text");
        welcomeText = new JTextPane();
        welcomeText.getDocument();
        // The content type is set before setText so that the resource string is parsed as HTML.
        welcomeText.setContentType("text/html");
        welcomeText.setText(welcomeString);
        welcomeText.setForeground(Color.BLACK);
    }
    
    public void build(JComponent content)
    {
        initComponents();
		
    	content.setBorder(Borders.createEmptyBorder("6dlu, 6dlu, 6dlu, 6dlu"));
    	
		// Columns: the text grows, then a 7dlu gap, then the logo right-aligned at its preferred
		// width. Rows: the top row grows and the content row keeps its preferred height.
		FormLayout layout = new FormLayout(
							"fill:default:grow, 7dlu, right:pref","top:pref:grow, pref");
		// The builder lays out directly into this panel, not into a new one.
		PanelBuilder builder = new PanelBuilder(layout,this);
		builder.setBorder(Borders.createEmptyBorder("20dlu, 20dlu, 20dlu, 20dlu"));
		
		CellConstraints cc = new CellConstraints();
        builder.add(this.welcomeText,		cc.xy(1,1));
        builder.add(this.logo,              cc.xy(3,1));
		// xyw spans all three columns, so the content sits under both the text and the logo.
		builder.add(content,                cc.xyw(1,2,3));
    }
    
    /* (non-Javadoc)
     * @see javax.swing.JComponent#paintComponent(java.awt.Graphics)
     */
    @Override
    public void paintComponent(Graphics g)
    {
        // Paints only the gradient, without calling super.paintComponent.
        GradientBackgroundPanel.paintBackground(g,this,getWidth(),getHeight(),false);
    }
       
}
