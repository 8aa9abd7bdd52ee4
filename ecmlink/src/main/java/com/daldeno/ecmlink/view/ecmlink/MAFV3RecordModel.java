/*
 * Binds the MAF compensation table, base MAF selector and global MAF adjustment of whichever
 * compensation record a record set holds (ids 30, 38 or 49), plus the noSDMAFComp flag from the
 * misc bits record. initAndTrackModels sets the version flags from the record ids present. Those
 * flags then decide which record maps isCompatibleWith accepts and which table layout
 * MAFV3DataAdapter uses.
 */
package com.daldeno.ecmlink.view.ecmlink;

import com.daldeno.ecmlink.device.ecmlink.ECMLinkRecordAdapter;
import com.daldeno.ecmlink.device.ecmlink.records.ECMLinkConfigRecordSet;
import com.daldeno.ecmlink.device.records.BaseRecord;
import com.daldeno.ecmlink.device.records.RecordSet;
import com.daldeno.ecmlink.util.model.ListModelPlug;
import com.daldeno.ecmlink.util.model.ValueModelPlug;
import com.jgoodies.binding.value.ValueModel;

import java.util.Map;

/**
 * RecordModel object for the MafComp record
 */
class MAFV3RecordModel extends RecordModel
{
   ListModelPlug mdlCompTbl;

   ListModelPlug persistedMdlCompTbl;

   ValueModelPlug mdlMafSelector;

   ValueModelPlug persistedMdlMafSelector;   

   boolean isV3MAFComp;
   boolean isV4MAFComp;
   /**
    * Set on each initAndTrackModels pass from the record ids found in the map.
    */
   boolean isV5MAFComp;

   ValueModelPlug mdlGlobalMAFAdj;

   ValueModel mdlNoSDMAFComp;

   /**
    * A copy of the deviceId of the RecordSet at time of creation (changes on the RecordSet not promulgated here)
    */
   final int deviceId;

   // record ids of the V3, V4 and V5 MAF compensation records
   static final int[] compatibleRecordIds =
   {
      30, 38, 49
   };

   /**
    * recordSet must be an ECMLinkConfigRecordSet or the cast throws; deviceId is read before
    * initialize runs.
    */
   MAFV3RecordModel( RecordSet recordSet )
   {
      super();
      deviceId = ( (ECMLinkConfigRecordSet) recordSet ).getDeviceId();
      initialize( recordSet );
   }

   protected void initAndTrackModels( Map recordMap )
   {
      BaseRecord record = RecordSet.getRecord( ECMLinkRecordAdapter.MISC_BITS_RECORD_IDS, recordMap );
      String fName = "noSDMAFComp";
      mdlNoSDMAFComp = track( mdlNoSDMAFComp, record.getFeaturePlug( fName ) );

      record = RecordSet.getRecord( compatibleRecordIds, recordMap );

      isV3MAFComp = RecordSet.containsRecordId( 30, recordMap );
      isV4MAFComp = RecordSet.containsRecordId( 38, recordMap );
      isV5MAFComp = RecordSet.containsRecordId( 49, recordMap );

      fName = "MafComp";
      ListModelPlug listModelPlug = record.numberListField( fName );
      // During the persisted pass the same plug is also kept as the persisted table, which
      // getPersistedValuesCopy reads.
      if( doingPersistedCreate )
      {
         persistedMdlCompTbl = listModelPlug;
      }
      mdlCompTbl = track( mdlCompTbl, listModelPlug );

      fName = "BaseMAFSelect";
      ValueModelPlug mafPlug = record.numberFieldAsInteger( fName );
      mdlMafSelector = track( mdlMafSelector, mafPlug );
      if( doingPersistedCreate )
      {
         persistedMdlMafSelector = mafPlug;
      }

      fName = "GlobalMAFAdj";
      mdlGlobalMAFAdj = track( mdlGlobalMAFAdj, record.numberFieldAsString( fName, 1 ) );
   }

   /**
    * V3 and V4 records are interchangeable, V5 matches only record 49, and a model with no version
    * flag set matches nothing.
    */
   protected boolean isCompatibleWith( Map recordMap )
   {
      if( isV3MAFComp || isV4MAFComp )
         return RecordSet.containsRecordId( 30, recordMap ) ||
            RecordSet.containsRecordId( 38, recordMap );
      else if( isV5MAFComp )
         return RecordSet.containsRecordId( 49, recordMap );
      return false;
   }

   /**
    * @param recordMap of JRecords contained in an ECMLinkConfigRecordSet
    * @return true if we can display anything in our chart
    */
   public static boolean canDisplay( Map recordMap )
   {
      return RecordSet.containsAnyRecordId( compatibleRecordIds, recordMap );
   }

}
