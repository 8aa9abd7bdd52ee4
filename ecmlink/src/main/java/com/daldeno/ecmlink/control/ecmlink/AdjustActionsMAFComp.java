package com.daldeno.ecmlink.control.ecmlink;

import com.daldeno.ecmlink.control.MainActions;
import com.daldeno.ecmlink.device.DeviceException;
import com.daldeno.ecmlink.device.data.DatalogFile;
import com.daldeno.ecmlink.device.data.Dataset;
import com.daldeno.ecmlink.device.data.DeviceConfigData;
import com.daldeno.ecmlink.device.data.DisplayChain;
import com.daldeno.ecmlink.device.data.DisplaySet;
import com.daldeno.ecmlink.device.data.TSDataPacket;
import com.daldeno.ecmlink.device.ecmlink.ECMLinkDeviceConfigData;
import com.daldeno.ecmlink.device.records.ConfigRecordSet;
import com.daldeno.ecmlink.model.MainModel;
import com.daldeno.ecmlink.util.ListUtil;
import com.daldeno.ecmlink.view.ecmlink.ECMLinkResources;
import com.daldeno.ecmlink.view.ecmlink.MAFV2DataAdapter;
import com.daldeno.ecmlink.view.ecmlink.MAFV2RecordView;
import com.daldeno.ecmlink.view.ecmlink.MAFV2Tab;
import com.daldeno.ecmlink.view.ecmlink.MAFV3DataAdapter;
import com.daldeno.ecmlink.view.ecmlink.MAFV3RecordView;
import com.daldeno.ecmlink.view.ecmlink.MAFV3Tab;
import com.daldeno.ecmlink.view.ecmlink.SettingsTab;
import com.daldeno.ecmlink.view.main.DatalogTab;

import foxtrot.Task;

import java.awt.event.ActionEvent;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractAction;

/**
 * MAF compensation adjustment actions for EcmLink datalogs.
 */
class AdjustActionsMAFComp
{
	/**
	 * Overwritten by each addMafAdjActions call. doMafFTAdj uses whichever adapter was stored
	 * last.
	 */
	static ECMLinkUIAdapter uiAdapter;

	/** required MAF compensation records */
	static final int[] supportedMAFCompRecordIds = new int[]
	{
		6,
		15,
		30,
		38,
		49,
	};

	/** names of the records required for the MAF adjustment */
	static final String MAF_FT_ADJ_REQ_NAMES = "CombinedFT, MAFRaw, and ClosedLoop";

	
	/**
	 * Add MAF data adjustment actions if the correct logs are loaded
	 * @param uiAdapter UI adapter used to reach the settings tabs
	 * @param datalogTab datalog tab the actions operate on
	 * @param adjustmentActions list receiving the created actions
	 */
	static void addMafAdjActions(ECMLinkUIAdapter uiAdapter, DatalogTab datalogTab, List adjustmentActions)
	{
		AdjustActionsMAFComp.uiAdapter = uiAdapter;

		Dataset dataset = datalogTab.getDataset();
		if (dataset == null)
			return;

		// requires EcmLink config data
		DeviceConfigData configData = dataset.getMainConfigData();
		if (configData == null || !(configData instanceof ECMLinkDeviceConfigData))
			return;
		
		ConfigRecordSet crSet = ((ECMLinkDeviceConfigData)configData).getConfigRecordSet();
		if (crSet == null)
			return;
		
		Map recordMap = crSet.getVolatileRecordMap();
		// The action is offered if the volatile record map holds any one of these record ids, not
		// all of them.
		if (ConfigRecordSet.containsAnyRecordId(supportedMAFCompRecordIds, recordMap))
		{
			DoMafAdjCombFTAction adjAction = new DoMafAdjCombFTAction(datalogTab);
			ECMLinkResources.configureAction(adjAction, "ecmlinkMAFAdjCombFT");
			adjustmentActions.add(adjAction);
		}
	}

	
	/**
	 * Action for doing FT MAF compensation adjustment upon user demand
	 * Analyzes CombinedFT versus MAF and CombinedFT vs. time for sign switches
	 * at various MAF % points along MAF compensation map.
	 * Changes MAF compensation values for buckets where there consistent
	 * postive or negative FT adjustments are occurring for most of the log.
	 */
	static class DoMafAdjCombFTAction extends AbstractAction
	{
		final DatalogTab datalogTab;
		DoMafAdjCombFTAction(DatalogTab datalogTab)
		{
			this.datalogTab = datalogTab;
		}

		public void actionPerformed(ActionEvent e)
		{
			/*
			 * Use central main Swing task handler to process the MAF adjustment
			 */
			MainActions.handleMainFrameTask(
				new Task()
				{
					public Object run() throws Exception
					{
						doMafFTAdj(datalogTab);
						return null;
					}}, false);
		}
	};


	/**
	 * Generate new MAF compensation adjustment data based on FT combined values
	 * verses MAF.
	 */
	static void doMafFTAdj(DatalogTab datalogTab)
		throws IOException, DeviceException
	{
		// confirmation with user
		if (!AdjustActionsUtils.showMessageAndContinue("ecmlink.mafadj.combft.msg"))
			return;

		Dataset dataset = datalogTab.getDataset();
		// The lock is held through the settings tab lookup and the final template update, not only
		// the packet scan.
		synchronized (dataset)  // held for duration of processing
		{
			final String recUsed = MAF_FT_ADJ_REQ_NAMES; 

			List displayChains = DisplayChain.generateDisplayChains(dataset.getMainDataTOC());
			DisplayChain sysCombinedFTChain = AdjustActionsUtils.findChainByLocalKeyOrShowError(displayChains, "conv.sys.combinedft", recUsed);
			if (sysCombinedFTChain == null)
				return;
			
			DisplayChain mafRawChain = AdjustActionsUtils.findChainByLocalKeyOrShowError(displayChains, "conv.ecmx.mafraw", recUsed);
			if (mafRawChain == null)
				return;
			
			DisplayChain closedloopChain = AdjustActionsUtils.findChainByLocalKeyOrShowError(displayChains, "conv.ecmx.closedloop", recUsed);
			if (closedloopChain == null)
				return;

			// open settings tab and find the MAF v3 or v2 tab
			DatalogFile srcName = datalogTab.getLastSavedDatalog();
			SettingsTab settingsTab = uiAdapter.bringForthSettingsTab(srcName, datalogTab.isLiveView());
			if (settingsTab == null)
			{
				MainModel.showErrorMessage("Internal error: failed to find appropriate settings tab", "Error");
				return;
			}

			// Both tabs are brought forward. When both exist, the V3 tab is used for the indices
			// and for the update.
			MAFV3Tab mafv3Tab = (MAFV3Tab)settingsTab.bringTabForward(MAFV3Tab.class);
			MAFV2Tab mafv2Tab = (MAFV2Tab)settingsTab.bringTabForward(MAFV2Tab.class);
			if (mafv3Tab == null && mafv2Tab == null)
			{
				MainModel.showErrorMessage("Internal error: failed to find V2 or V3 MAF compensation tab", "Error");
				return;
			}

			// Find indices along X-axis for breaking up combined FT adjustments
			float[] xDataIndices = null;
			// The bucket count, and so the length of both accumulator arrays, equals the number of
			// X indices of the chosen tab.
			if (mafv3Tab != null)
				xDataIndices = getV3MAFIndices(mafv3Tab);
			else
				xDataIndices = getV2MAFIndices(mafv2Tab);
			

			DisplaySet displaySet = new DisplaySet();

			// begin adjust routine
		    // accumulated FT data is added up and averaged at each MAF % value (using a continuously adjusted index)
		    float lastPoint = xDataIndices[xDataIndices.length - 1];
		    
			float [] ftAdjPercentList = new float[xDataIndices.length];
		    int [] bktCntList = new int[xDataIndices.length];
		    
	        try
	        {
	        	displaySet.registerModels(dataset, datalogTab.getConverterPrefs());
	        	
	    	    List displayChainsUsed = new ArrayList();
	    	    // The order added here fixes the packet layout: data[0] is MAFRaw, data[1] is
	    	    // CombinedFT and data[2] is ClosedLoop.
	    	    displayChainsUsed.add(mafRawChain);
	    	    displayChainsUsed.add(sysCombinedFTChain);
	    	    displayChainsUsed.add(closedloopChain);
	        	
	    	    displaySet.setDisplayChains(displayChainsUsed);
	    	    List packets = displaySet.getDisplayPackets();
	    	    
			    // initialize buckets
			    for (int i = 0; i < ftAdjPercentList.length; ++i)
			    {
			    	ftAdjPercentList[i] = 0; 
			    	bktCntList[i] = 0;
			    }
			    
			    MAFAdjRecord adjRec = new MAFAdjRecord(xDataIndices);
			    for (Iterator it = packets.iterator(); it.hasNext(); )
			    {
			    	TSDataPacket packet = (TSDataPacket)it.next();
			    	  
			        // valid MAF data points? (valid flag is in third position)
					if (packet.data[2] != 1)
			        {
			           // packet isn't in a loop; make sure we're starting fresh
			           adjRec.reset();
			           continue;
			        }
			      
			        // is this start of a loop?
			        if (!adjRec.loopStart(packet.data[0], packet.data[1]))
			           continue;
			           
			        //No combined FT direction change yet? We need minimum of 2 consecutive samples for a change
			        if (adjRec.getCombFTDirection() == 0)
			        {
			        	// While CombinedFT is flat, each further stretch of more than one second
			        	// (1E06 microseconds) registers the current value once and restarts the
			        	// timer. A timestamp of 0 reads as unset.
			        	if (!adjRec.hasConstFTStartTime())
			        		adjRec.setConstantFTStartTime(packet.timestampMicros);
			        	else if (packet.timestampMicros - adjRec.getConstantFTStartTime() > 1E06)
			            {
			              registerAdjustment(adjRec, ftAdjPercentList, bktCntList);
			              adjRec.setConstantFTStartTime(packet.timestampMicros);
			            }
			            continue;
			        }
			        else
			           adjRec.clearConstantFTStartTime();
			      
			        // need at least two direction samples
			        if (adjRec.getLastCombFTDirection() == 0)
			           adjRec.setLastCombFTDirection(adjRec.getCombFTDirection());
			        else if (adjRec.getLastCombFTDirection() != adjRec.getCombFTDirection())
			        {
			        	adjRec.setLastCombFTDirection(adjRec.getCombFTDirection());
			        	// switchCnt is cleared only by reset(), so switches seen in earlier
			        	// buckets of the same closed-loop run count too. From the third switch on,
			        	// every switch registers a sample.
			        	adjRec.incrSwitchCnt();
			        	if (adjRec.getSwitchCnt() > 2)
			        		registerAdjustment(adjRec, ftAdjPercentList, bktCntList);
			        }
			    }
			    
				// Find average per bucket to apply to adjustment sums
				for (int i = 0; i < ftAdjPercentList.length; ++i)
				{
				   // skip empty buckets
					if (bktCntList[i] > 0)
				      ftAdjPercentList[i] /= (float)bktCntList[i];
				}
			    
		    }
	        finally
	        {
	        	// Deregistration runs even if reading the packets throws.
	        	displaySet.deregisterModels();
	        }

			// Modify current MAF compensation values based on new
			// generated adjustments
		    if (mafv3Tab != null)
		    	pushV3MAFAdjData(ftAdjPercentList, mafv3Tab);
		    else if (mafv2Tab != null)
		    	pushV2MAFAdjData(ftAdjPercentList, mafv2Tab);
		    else
		    	MainModel.showErrorMessage("Internal error: Failed to find MAFV3 tab", "Error");
		}
	}

	
	private static void registerAdjustment(MAFAdjRecord adjRec, float[] ftAdjPercentList, int[] bktCntList)
	{
	   // The sample goes to the bucket chosen by the latest packet, not the bucket where the trend
	   // began.
	   ftAdjPercentList[adjRec.getBucketIndex()] += adjRec.getCurrCombFT();
	   ++bktCntList[adjRec.getBucketIndex()];
	}


	/**
	 *  Extracts the MAF bucket values from a MAFV3 Template
	 */
	static float[] getV3MAFIndices(MAFV3Tab mafv3Tab)
	{
		MAFV3RecordView mafv3View = (MAFV3RecordView)mafv3Tab.getBuiltView();
		MAFV3DataAdapter dataAdapter = (MAFV3DataAdapter)mafv3View.getDataAdapter();
		return dataAdapter.getXIndices();
	}


	static float[] getV2MAFIndices(MAFV2Tab mafv2Tab)
	{
		MAFV2RecordView mafv2View = (MAFV2RecordView)mafv2Tab.getBuiltView();
		MAFV2DataAdapter dataAdapter = (MAFV2DataAdapter)mafv2View.getDataAdapter();
		return dataAdapter.getXIndices();
	}

	/**
	 *  Modifies MAF compensation values based on provided adjustment values
	 */
	static void pushV3MAFAdjData(float[] ftAdjPercentList, MAFV3Tab mafv3Tab)
	{
		MAFV3RecordView mafv3View = (MAFV3RecordView)mafv3Tab.getBuiltView();
		MAFV3DataAdapter dataAdapter = (MAFV3DataAdapter)mafv3View.getDataAdapter();
		// Adjustments are applied to the persisted values. mafData must have at least as many
		// entries as there are buckets.
		float[] mafData = dataAdapter.getPersistedValuesCopy();
		
		for (int i = 0; i < ftAdjPercentList.length; ++i)
		{
			// A 0 average, including an empty bucket, gives a ratio of 1 and leaves the value
			// unchanged. Example: an average of 5 on a value of 2 gives 102 * 1.05 - 100 = 7.1.
			float adjRatio = (ftAdjPercentList[i] + 100) / 100f;
			mafData[i] = ((100f + mafData[i]) * adjRatio) - 100f;
		}
		
		// Push new values back into MAF V3 data adapter
		dataAdapter.setGeneratedTemplateData(mafData);
	}


	/**
	 *  Modifies MAF compensation values based on provided adjustment values
	 */
	static void pushV2MAFAdjData(float[] ftAdjPercentList, MAFV2Tab mafv2Tab)
	{
		MAFV2RecordView mafv2View = (MAFV2RecordView)mafv2Tab.getBuiltView();
		MAFV2DataAdapter dataAdapter = (MAFV2DataAdapter)mafv2View.getDataAdapter();
		float[] mafData = dataAdapter.getPersistedValuesCopy();
		
		for (int i = 0; i < ftAdjPercentList.length; ++i)
		{
			// Same formula as the V3 update: -3 on a value of 0 gives 100 * 0.97 - 100 = -3.
			float adjRatio = (ftAdjPercentList[i] + 100) / 100f;
			mafData[i] = ((100f + mafData[i]) * adjRatio) - 100f;
		}
		
		// Push new values back into MAF V2 data adapter
		dataAdapter.setGeneratedTemplateData(mafData);
	}

	
	/**
	 * Helper class tracking CombinedFT trends per MAF compensation bucket
	 */
	static class MAFAdjRecord
	{
		private int bucketIndex, switchCnt, combFTDirection, lastCombFTDirection;
		private double constantFTStartTime;
		private float lastCombFT, currCombFT;
		
		final private float[] xIndices;
		final private int bucketCnt;
		
		/**
		 * The X indices define the buckets, and bucketCnt caps every index chosen in loopStart.
		 */
		public MAFAdjRecord(float[] xIndices)
	    {
			this.xIndices = xIndices;
			this.bucketCnt = xIndices.length;
			reset();
	    }


		public void reset()
		{
			bucketIndex = -1;
			switchCnt = 0;
			lastCombFTDirection = 0;
			combFTDirection = 0;
			constantFTStartTime = 0;
			
			// Float.MIN_VALUE is the smallest positive float, not a negative extreme. loopStart
			// overwrites both values before they are compared.
			currCombFT = Float.MIN_VALUE;
			lastCombFT = Float.MIN_VALUE;
		}


		/**
		 * Called when beginning a new loop
		 * Update values needed for consideration
		 * @param mafPct MAF value used to select the bucket
		 * @param combFT current CombinedFT value
		 * @return true if FT % adjustments are beginning, indicating setup is complete
		 */
		public boolean loopStart(float mafPct, float combFT)
		{
			// Get bucket index based on MAF value
			int idx = ListUtil.findClosestIndex(mafPct, xIndices);
			// Only the upper end is clamped.
			if (idx >= bucketCnt)
				idx = bucketCnt - 1;
			
			// After a reset, the first closed-loop packet only picks the bucket and sets the
			// CombinedFT baseline, so no direction is computed for it.
			if (bucketIndex == -1)
			{
				// Fall-through for unset bucket mode
				// Initialization mode ensures trend data is updated until that bucket is selected
				reset();
				bucketIndex = idx;
				currCombFT = combFT;
				lastCombFT = combFT;
				return false;	// do NOT continue for bucket index setup mode
			}
			else
			{
				// Previous bucket already set up. Save CombFT values, 
				// looking for changes in CombFT direction
				bucketIndex = idx;
			      
			    lastCombFT = currCombFT;
			    currCombFT = combFT;
			    // The direction compares with the previous packet even when the bucket has changed
			    // between them.
			    if (currCombFT > lastCombFT)
			       combFTDirection = 1; //positive adjustments
			    else if (currCombFT < lastCombFT)
			       combFTDirection = -1; //negative adjustments
			    else
			       combFTDirection = 0; //no adjustments
			    
			    return true;
			}
		}


		public boolean hasConstFTStartTime()
		{
			return constantFTStartTime > 0;
		}


		public int getBucketIndex()
		{
			return bucketIndex;
		}


		public int getSwitchCnt()
		{
			return switchCnt;
		}


		public void incrSwitchCnt()
		{
			switchCnt++;
		}


		public int getCombFTDirection()
		{
			return combFTDirection;
		}


		public int getLastCombFTDirection()
		{
			return lastCombFTDirection;
		}


		public void setLastCombFTDirection(int lastCombFTDirection)
		{
			this.lastCombFTDirection = lastCombFTDirection;
		}


		public double getConstantFTStartTime()
		{
			return constantFTStartTime;
		}


		public void setConstantFTStartTime(double constantFTStartTime)
		{
			this.constantFTStartTime = constantFTStartTime;
		}
	
		public void clearConstantFTStartTime()
		{
			this.constantFTStartTime = 0;
		}


		public float getCurrCombFT()
		{
			return currCombFT;
		}


		public float getLastCombFT()
		{
			return lastCombFT;
		}
	}

}
