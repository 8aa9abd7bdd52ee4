/*
 * Estimates airflow from a pressure input in PSI, engine speed and an intake temperature, then
 * smooths the result through an Averager. loopReset loads displacement from preferences and resets
 * the averager with 0.2. Until then displacement stays 2.
 */
package com.daldeno.ecmlink.device.data.converter;

import com.daldeno.ecmlink.device.data.DataObject;
import com.daldeno.ecmlink.device.data.DataPreferences;
import com.daldeno.ecmlink.device.data.prefsedit.EditPrefsSection;

import java.util.ArrayList;
import java.util.List;

public class SDAirflowGmPR extends Converter {

// In: PSI
//     RPM
//     Temp
//
// Out: Grams/Sec.
//
// Formula: grams/sec = 0.011684185 * RPM * (Displacement / 2) * KPa * Temp
//
   protected final Averager avg = new Averager();

   float displacementl = 2;

    public SDAirflowGmPR(DataObject dataObject){
        super(dataObject.getNodeKey(), 3);
    }

    protected SDAirflowGmPR(SDAirflowGmPR other){
        super(other);
        displacementl = other.displacementl;
    }

    protected float convert(double millis){

        final float kPaPerPSI = 6.8947573f;
        
        float ipsi = inputBin[0];
        float rpm = inputBin[1];
        float intakeairtemp = inputBin[2];
        // Pressure is converted to kPa first; 10 psi becomes 68.95 kPa.
        float ikpa = ipsi * kPaPerPSI;
        // Half the displacement enters the formula. With 2 litres this factor is 1, so 3000 rpm
        // gives airmassgsx = 0.011684185 * 3000 = 35.05 before scaling by kPa and temperature.
        float displacementcyl = displacementl/2;

        float airmassgsx = 0.011684185f * rpm * displacementcyl;
        float airmassgs = airmassgsx * ikpa * intakeairtemp;

        return avg.next(airmassgs);
    }

    public void loopReset(DataPreferences pref){
        displacementl = ConverterPrefs.getDisplacementLiters(pref);
        avg.reset(0.2f);
    }

    public void addEditPrefsSections(List prefsSections, DataPreferences prefs)
    {
      //
      // '1' Edit preferences section.
      //
      List strings = new ArrayList();
      ConverterPrefs.addDisplacementEditPrefs(strings, prefs);
      prefsSections.add(new EditPrefsSection("Engine", strings));
    }

    public Converter createCopy(){
        return new SDAirflowGmPR(this);
    }


}
