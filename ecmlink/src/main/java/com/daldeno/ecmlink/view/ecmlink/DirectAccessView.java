/*
 * Builds the Swing view for a DirectAccessModel: one chart per descriptor record, stacked in a
 * single-column FormLayout above a read-only text area that holds the records' descriptions.
 * buildPanel drives the build. buildCenterPanel asks buildDescriptorComponent for each record's
 * chart, and buildListPanel or buildTablePanel creates the matching adapter and appends it to the
 * adapters list, which buildCenterPanel reads back at once as the last element. That list is then
 * the shared state for setStockValuesVisible, getStockValuesVisibleModel and dropView, while the
 * first chart built becomes the default focus component.
 */
package com.daldeno.ecmlink.view.ecmlink;

import com.daldeno.ecmlink.device.records.ByteRecordDescriptor;
import com.daldeno.ecmlink.device.records.ByteRecordDescriptorBase;
import com.daldeno.ecmlink.gui.chart.BaseTblDataAdapter;
import com.daldeno.ecmlink.util.ui.DialogUtil;
import com.daldeno.ecmlink.util.ui.InterpListValuesAction;
import com.daldeno.ecmlink.util.ui.InterpTableValuesAction;
import com.daldeno.ecmlink.util.ui.SetListValuesAction;
import com.daldeno.ecmlink.util.ui.SetTableValuesAction;
import com.jgoodies.binding.value.ValueModel;
import com.jgoodies.forms.builder.PanelBuilder;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.ColumnSpec;
import com.jgoodies.forms.layout.FormLayout;
import com.jgoodies.forms.layout.RowSpec;
import com.jgoodies.forms.layout.Sizes;
import com.jgoodies.uif.AbstractView;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Font;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JToggleButton;

public class DirectAccessView extends AbstractView
{
    /**
     * Source of the descriptor models; buildPanel reads element 0 when there is one record, so the
     * list must not be empty.
     */
    final DirectAccessModel model;
    final ByteRecordDescriptorBase baseDesc;
    final DirectAccessSubPanel parentSubPanel;

    /**
     * Panel of the record column built in buildCenterPanel; each detachable table adapter is
     * handed it together with its chart and the chart's cell constraints.
     */
    JPanel componentPanel;

    /**
     * One adapter per list or table record, in descriptor order; records of neither kind add
     * nothing, so the size can be below the record count.
     */
    final List adapters = new ArrayList();

    /**
     * Created in buildTextAreaAndPanel, which must run before buildPanel sets the description
     * text.
     */
    JTextArea taDesc;

    /**
     * Appended to a table's header label while its stock values are shown and cut off again when
     * they are hidden.
     */
    protected final static String STOCK_VALUES_HEADER_SUFFIX = " *** STOCK VALUES ***";

    /**
     * Set only by the first list or table built, then left alone; stays null for a model with no
     * such record.
     */
    Component defaultFocusComponent = null;

    public DirectAccessView(ByteRecordDescriptorBase baseDesc,
                            DirectAccessModel model,
                            DirectAccessSubPanel parentSubPanel)
    {
        this.model = model;
        this.baseDesc = baseDesc;
        this.parentSubPanel = parentSubPanel;
    }

    protected JComponent buildPanel()
    {
        JPanel panel = new JPanel(new BorderLayout(0, 3));

        // Several records switch the layout to non-growing table rows and a scroll pane, raise the
        // text area to six rows and join all descriptions into one text.
        boolean isMultipleRecords = (model.descriptorModels.size() > 1);

        JComponent comp = buildCenterPanel(isMultipleRecords);
        panel.add(comp, BorderLayout.CENTER);
        // Must come before the text is set below, because taDesc is created here.
        comp = buildTextAreaAndPanel(isMultipleRecords);
        panel.add(comp, BorderLayout.SOUTH);

        // An empty descriptor list also lands here, and get(0) then throws
        // IndexOutOfBoundsException.
        if (! isMultipleRecords)
        {
            DirectAccessModel.DescriptorModel descModel =
                (DirectAccessModel.DescriptorModel)model.descriptorModels.get(0);
            taDesc.setText(descModel.descriptor.getDescText());
        }
        else
        {
            Iterator it = model.descriptorModels.iterator();
            StringBuffer buf = new StringBuffer();
            while (it.hasNext())
            {
                DirectAccessModel.DescriptorModel descModel =
                    (DirectAccessModel.DescriptorModel)it.next();
                ByteRecordDescriptor desc = descModel.descriptor;
                String recTitle = desc.getBannerText() + " [" + desc.getListBoxName() + "]:\n";
                // Each description is headed by its list box name between asterisks, e.g. "******
                // [A]  ******".
                buf.append("******  [" + desc.getListBoxName() + "]  ******\n");
                buf.append(desc.getDescText());
                // The blank line goes only between records, so the text does not end with empty
                // lines.
                if (it.hasNext())
                {
                    buf.append("\n\n");
                }
            }
            taDesc.setText(buf.toString());
            // Puts the caret back at the start so the scroll pane shows the first record's text
            // rather than following the caret to the end.
            taDesc.setCaretPosition(0);
        }

        return panel;
    }

    /**
     * Lays out each record as a header row plus gap and, if it has a chart, a chart row plus gap,
     * with paragraph gaps between records. With one record the chart row grows to take all space.
     * With several, table rows keep their preferred height; if every charted record is a table, a
     * glue row takes the spare height and the panel is wrapped in a scroll pane, but a single list
     * record keeps the plain panel so its growing row can fill it. Example: three tables give a
     * scroll pane, two tables and a list do not.
     */
    private JComponent buildCenterPanel(boolean isMultipleRecords)
    {
        ArrayList colSpecList = new ArrayList();
        // The single column fills the width with zero minimum size and grow weight 1.0.
        colSpecList.add(new ColumnSpec(ColumnSpec.FILL, Sizes.ZERO, 1.0));

        ArrayList rowSpecList = new ArrayList();
        FormLayout fl = DialogUtil.createFormLayout(colSpecList, rowSpecList);

        PanelBuilder pb = new PanelBuilder(fl);
        componentPanel = pb.getPanel();

        boolean nontabularEncountered = false;

        Iterator it = model.descriptorModels.iterator();
        while (it.hasNext())
        {
            boolean detachable = false;

            DirectAccessModel.DescriptorModel descModel =
                (DirectAccessModel.DescriptorModel)it.next();
            ByteRecordDescriptor desc = descModel.descriptor;

            String lblName = desc.getListBoxName();
            String lblText = desc.getBannerText() + " [" + lblName + "]";
            JLabel lblHeader = new JLabel(lblText);
            Font lblFont = lblHeader.getFont();
            lblHeader.setFont(lblFont.deriveFont(Font.BOLD));

            boolean singleRecord = ! isMultipleRecords;
            JComponent chartComp = buildDescriptorComponent(descModel, lblHeader, singleRecord);
            // The adapter just appended by buildDescriptorComponent. If a record is neither list
            // nor table, nothing is appended and no component is returned, so there is no adapter.
            BaseTblDataAdapter dataAdapter = (chartComp == null) ? null :
                (BaseTblDataAdapter)adapters.get(adapters.size()-1);

            pb.appendRow(DialogUtil.DEFAULT_PREF_NOGROW_ROWSPEC);
            pb.appendRow(DialogUtil.RELATED_GAP_ROWSPEC);
            // Captured before nextLine(2) so it still points at the header row; nextLine(2) then
            // steps over the header and its gap to where the chart row is appended. For a record
            // with no chart the header row is appended but no label is ever placed in it.
            CellConstraints cc = new CellConstraints(pb.getColumn(), pb.getRow());
            pb.nextLine(2);
            if (chartComp != null)
            {
                RowSpec rowSpec = DialogUtil.FILL_ZERO_GROW_ROWSPEC;
                if (isMultipleRecords)
                {
                    if (desc.isTableRecord())
                    {
                        rowSpec = DialogUtil.FILL_PREF_NOGROW_ROWSPEC;
                    }
                    else
                    {
                        nontabularEncountered = true;
                    }
                }
                pb.appendRow(rowSpec);
                pb.appendRow(DialogUtil.RELATED_GAP_ROWSPEC);

                // Cell of the chart row; it is used to place the chart and is also handed to
                // setDetachSupport.
                CellConstraints cc2 = new CellConstraints(pb.getColumn(), pb.getRow());
                boolean componentPlaced = false;
                if (dataAdapter instanceof DirectAccessTableAdapter)
                {
                    DirectAccessTableAdapter tblAdapter =
                           (DirectAccessTableAdapter)dataAdapter;

                    ByteRecordDescriptor bDesc = descModel.descriptor;
                    // Only tables with track data get detach support, the Detach and Track popup
                    // actions and the button header; other tables and all lists get the plain bold
                    // label.
                    detachable = bDesc.hasTrackData();

                    if (detachable)
                    {
                        tblAdapter.setDetachSupport(parentSubPanel, componentPanel,
                                     chartComp, cc2, lblName);

                        // A null entry precedes the Detach and Track actions, as one follows the
                        // set actions in buildListPanel and buildTablePanel.
                        tblAdapter.addPopupAction(null);
                        tblAdapter.addPopupAction(tblAdapter.getDetachedToggleAction());
                        tblAdapter.addPopupAction(tblAdapter.getTrackDataToggleAction());

                        JComponent header = createHeaderPanel(lblHeader, tblAdapter);
                        pb.add(header, cc);
                        componentPlaced = true;
                    }
                }
                if (! componentPlaced)
                {
                    pb.add(lblHeader, cc);
                }
                pb.add(chartComp, cc2);
                pb.nextLine(2);
            }

            // Paragraph gap only between records, never after the last.
            if (isMultipleRecords && it.hasNext())
            {
                pb.appendParagraphGapRow();
                pb.nextLine();
            }
        }
        JComponent returnComponent = componentPanel;
        if (isMultipleRecords && !nontabularEncountered)
        {
            // The glue row soaks up spare height so the non-growing table rows stay at the top of
            // the scroll pane.
            pb.appendGlueRow();
            pb.nextLine();
            returnComponent = new JScrollPane(componentPanel);
        }

        return returnComponent;
    }

    /**
     * Header row for a detachable table: the bold label in a growing left column, then Detach and
     * Track toggle buttons made from the adapter's mdlDetached and mdlTrackData models and driven
     * by its toggle actions.
     */
    private JComponent createHeaderPanel(JComponent header,
                                         DirectAccessTableAdapter tblAdapter)
    {
        JToggleButton btnDetached =
            DialogUtil.createToggleButton(tblAdapter.mdlDetached, "Detach");
        btnDetached.setAction(tblAdapter.getDetachedToggleAction());
        // setAction copies the action's icon onto the button; clearing it leaves the Detach button
        // text-only, while the Track button keeps whatever its action supplies.
        btnDetached.setIcon(null);

        JToggleButton btnTrackData
            = DialogUtil.createToggleButton(tblAdapter.mdlTrackData, "Track");
        btnTrackData.setAction(tblAdapter.getTrackDataToggleAction());

        ArrayList colSpecList = new ArrayList();
        colSpecList.add(DialogUtil.LEFT_PREF_GROW_COLSPEC);
        colSpecList.add(DialogUtil.FILL_PREF_NOGROW_COLSPEC);
        colSpecList.add(DialogUtil.FILL_PREF_NOGROW_COLSPEC);

        ArrayList rowSpecList = new ArrayList();
        FormLayout fl = DialogUtil.createFormLayout(colSpecList, rowSpecList);
        PanelBuilder pb = new PanelBuilder(fl);

        // Grouping columns 2 and 3 gives both toggle buttons the same width, that of the wider
        // one.
        int colGroup[][] = new int[][] {{2, 3}};
        fl.setColumnGroups(colGroup);

        pb.appendRow(DialogUtil.DEFAULT_PREF_NOGROW_ROWSPEC);
        pb.setColumn(1);
        pb.add(header);
        pb.nextColumn();
        pb.add(btnDetached);
        pb.nextColumn();
        pb.add(btnTrackData);

        return pb.getPanel();
    }

    private JComponent buildTextAreaAndPanel(boolean isMultipleRecords)
    {
        taDesc = new JTextArea();
        taDesc.setText("placeholder");
        taDesc.setLineWrap(true);
        taDesc.setWrapStyleWord(true);
        taDesc.setEditable(false);
        // Six visible rows when several descriptions are joined, four for a single one; longer
        // text scrolls.
        taDesc.setRows(isMultipleRecords ? 6 : 4);
        JScrollPane scrollPane = new JScrollPane(taDesc);

        return scrollPane;
    }

    /**
     * Picks the chart for a record by its kind; list is tested first, so a descriptor reporting
     * both kinds becomes a list. Other kinds get null and no adapter, which buildCenterPanel
     * relies on when it reads the last adapter.
     */
    protected JComponent buildDescriptorComponent(DirectAccessModel.DescriptorModel dscModel,
                                                  JLabel lblHeader,
                                                  boolean singleRecord)
    {
        JComponent comp;

        ByteRecordDescriptorBase desc = dscModel.descriptor;

        if (desc.isListRecord())
        {
            comp = buildListPanel(dscModel, lblHeader, singleRecord);
        }
        else if (desc.isTableRecord())
        {
            comp = buildTablePanel(dscModel, lblHeader, singleRecord);
        }
        else
        {
            comp = null;
        }

        return comp;
    }

    /**
     * Builds a list chart. Interpolate and set actions, then a null entry, are added only when the
     * descriptor asks for menu set values; the parent's reset and save tab actions are always
     * added last.
     */
    protected JComponent buildListPanel(DirectAccessModel.DescriptorModel dscModel,
                                        JLabel lblHeader,
                                        boolean singleRecord)
    {
        DirectAccessListAdapter dataAdapter = new DirectAccessListAdapter(dscModel);
        ByteRecordDescriptor desc = dscModel.descriptor;

        if (desc.doMenuSetValues())
        {
            InterpListValuesAction interpAction =
                new InterpListValuesAction(dataAdapter.getDataTable());
            ECMLinkResources.configureAction(interpAction, "interpTableValues");
            dataAdapter.addPopupAction(interpAction);

            SetListValuesAction setAction =
                new SetListValuesAction(dataAdapter.getDataTable());
            ECMLinkResources.configureAction(setAction, "setTableValues");
            dataAdapter.addPopupAction(setAction);

            dataAdapter.addPopupAction(null);
        }

        dataAdapter.addPopupAction(parentSubPanel.getResetTabAction());
        dataAdapter.addPopupAction(parentSubPanel.getSaveTabAction());

        // Must be appended before returning, since buildCenterPanel takes the last element of
        // adapters as this record's adapter.
        adapters.add(dataAdapter);
        JPanel chartPanel = dataAdapter.buildPanel(singleRecord);
        // Only the first chart built becomes the default focus; a list offers its chart's focus
        // component, a table its data table.
        if (defaultFocusComponent == null)
        {
            defaultFocusComponent = dataAdapter.getChartForFocus();
        }
        return chartPanel;
    }

    /**
     * Builds a table chart and keeps its header label in step with the stock-values flag.
     */
    protected JComponent buildTablePanel(DirectAccessModel.DescriptorModel dscModel,
                                         JLabel lblHeader,
                                         boolean singleRecord)
    {
        DirectAccessTableAdapter dataAdapter = new DirectAccessTableAdapter(dscModel);
        JComponent chartPanel = dataAdapter.buildTable(singleRecord);

        // The endsWith checks keep the label from gaining the suffix twice or losing text it never
        // had: "X [Y]" becomes "X [Y] *** STOCK VALUES ***" when shown and goes back to "X [Y]"
        // when hidden.
        dataAdapter.getStockValuesVisibleHolder().addValueChangeListener(new PropertyChangeListener() {
            public void propertyChange(final PropertyChangeEvent e) {
                boolean visible = ((Boolean)e.getNewValue()).booleanValue();
                String str = lblHeader.getText();
                if (visible)
                {
                    if (! str.endsWith(STOCK_VALUES_HEADER_SUFFIX))
                    {
                        lblHeader.setText(str + STOCK_VALUES_HEADER_SUFFIX);
                    }
                }
                else
                {
                    if (str.endsWith(STOCK_VALUES_HEADER_SUFFIX))
                    {
                        lblHeader.setText(str.substring(0, str.length() -
                                          STOCK_VALUES_HEADER_SUFFIX.length()));
                    }
                }
            }
        });

        ByteRecordDescriptor desc = dscModel.descriptor;
        // Interpolate and set actions only for tables larger than 6 in either axis: 8 by 4 gets
        // them, 6 by 6 does not.
        if (desc.doMenuSetValues() && (desc.getXSize() > 6 || desc.getYSize() > 6))
        {
            // With track data, interpolation uses the descriptor's track axis values; otherwise it
            // uses the adapter's row header table.
            if (desc.hasTrackData())
            {
                InterpTableValuesAction interpAction =
                    new InterpTableValuesAction(dataAdapter.getDataTable(),
                        desc.getTrackXValues(), desc.getTrackYValues());

                ECMLinkResources.configureAction(interpAction, "interpTableValues");
                dataAdapter.addPopupAction(interpAction);
            }
            else
            {
                InterpTableValuesAction interpAction =
                    new InterpTableValuesAction(dataAdapter.getDataTable(),
                        dataAdapter.getRowHeaderTable());
                ECMLinkResources.configureAction(interpAction, "interpTableValues");
                dataAdapter.addPopupAction(interpAction);
            }

            SetTableValuesAction setAction =
                new SetTableValuesAction(dataAdapter.getDataTable());
            ECMLinkResources.configureAction(setAction, "setTableValues");
            dataAdapter.addPopupAction(setAction);

            dataAdapter.addPopupAction(null);
        }

        dataAdapter.addPopupAction(parentSubPanel.getResetTabAction());
        dataAdapter.addPopupAction(parentSubPanel.getSaveTabAction());

        adapters.add(dataAdapter);
        if (defaultFocusComponent == null)
        {
            defaultFocusComponent = dataAdapter.getDataTable();
        }
        return chartPanel;
    }

    /**
     * Pushes the flag into every adapter's stock-values holder; for table adapters a change also
     * runs the header label listener set in buildTablePanel.
     */
    public void setStockValuesVisible(Boolean isVisible)
    {
        Iterator it = adapters.iterator();
        while (it.hasNext())
        {
            BaseTblDataAdapter dataAdapter = (BaseTblDataAdapter)it.next();
            if (dataAdapter instanceof DirectAccessTableAdapter)
            {
                ((DirectAccessTableAdapter)dataAdapter).getStockValuesVisibleHolder().setValue(isVisible);
            }
            else if (dataAdapter instanceof DirectAccessListAdapter)
            {
                ((DirectAccessListAdapter)dataAdapter).getStockValuesVisibleHolder().setValue(isVisible);
            }
        }
    }

    /**
     * Returns a holder only when the view has exactly one adapter; with none or several there is
     * no single model to hand out, and null is returned.
     */
    public ValueModel getStockValuesVisibleModel()
    {
        ValueModel model = null;
        if (adapters.size() == 1)
        {
            BaseTblDataAdapter dataAdapter = (BaseTblDataAdapter)adapters.get(0);
            if (dataAdapter instanceof DirectAccessTableAdapter)
            {
                model = ((DirectAccessTableAdapter)dataAdapter).getStockValuesVisibleHolder();
            }
            else if (dataAdapter instanceof DirectAccessListAdapter)
            {
                model = ((DirectAccessListAdapter)dataAdapter).getStockValuesVisibleHolder();
            }
        }

        return model;
    }

    /**
     * Switches track data and then detachment off on every table adapter; list adapters are left
     * as they are.
     */
    void dropView()
    {
        Iterator it = adapters.iterator();
        while (it.hasNext())
        {
            BaseTblDataAdapter view = (BaseTblDataAdapter)it.next();
            if (view instanceof DirectAccessTableAdapter)
            {
                DirectAccessTableAdapter tAdapter = (DirectAccessTableAdapter)view;
                tAdapter.setTrackData(false);
                tAdapter.setDetached(false);
            }
        }
    }

    /**
     * Null until a list or table chart has been built.
     */
    Component getDefaultFocusComponent()
    {
        return defaultFocusComponent;
    }
}
