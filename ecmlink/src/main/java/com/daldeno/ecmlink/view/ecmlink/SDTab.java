/*
 * Settings sub-tab for speed density. It builds an SDRecordModel from the record set and wraps it
 * in an SDRecordView, which it keeps. On deregistration it resets the view's detach and track
 * flags before the base cleanup.
 */
package com.daldeno.ecmlink.view.ecmlink;

import com.daldeno.ecmlink.device.records.RecordSet;
import com.jgoodies.uif.AbstractView;

import java.util.Map;

public class SDTab extends SettingsSubTab {
   SDRecordView myView;

   public SDTab( RecordSet recordSet, SettingsTab parentTab ) {
      super( recordSet, parentTab );
   }

   // given a general map, can this tab handle it?
   public static boolean canDisplay( Map props ) {
      // The decision is left entirely to SDRecordModel.
      return SDRecordModel.canDisplay( props );
   }

   protected RecordModel createLocalModel() {
      return new SDRecordModel( getRecordSet() );
   }

   protected AbstractView createView( RecordModel model ) {
      SDRecordModel sdModel = (SDRecordModel) model;
      // Kept so deregisterTab can reach the view.
      myView = new SDRecordView( sdModel, (SettingsTab) getParentTab(), this );
      return myView;
   }

   protected String getTabTitle() {
      return "Speed Density";
   }

   protected String getTipText() {
      return "Shows configuration of speed density operation";
   }

   protected String getTabHelpId() {
      return "ecmlink.speeddensity.tab";
   }

   /**
    * For SDTab, we make sure we turn off detached/track flags.
    */
   void deregisterTab() {
      // myView is null if createView never ran; clearing detach closes any popout dialog, and
      // clearing track deregisters the live models.
      if ( myView != null ) {
         myView.setDetached( false );
         myView.setTrackData( false );
      }

      super.deregisterTab();
   }
}
