/*
 * Estimates a torque figure from three inputs: time step, acceleration in g, and speed. It adds
 * the force that accelerates the vehicle's mass to a drag term and a rolling-resistance term, then
 * scales the sum by a time-per-distance factor and by drivetrain loss. Each result goes through
 * the Averager. loopReset must run before convert. Until it does, mass, loss and smoothing are
 * zero and the averager is not reset.
 */
package com.daldeno.ecmlink.device.data.converter;

import com.daldeno.ecmlink.device.data.DataObject;
import com.daldeno.ecmlink.device.data.DataPreferences;
import com.daldeno.ecmlink.device.data.prefsedit.EditPrefsSection;

import java.util.ArrayList;
import java.util.List;

public class TorqueFromG extends Converter {

    protected final Averager avg = new Averager();
    protected float outputSmoothing, drivetrainLoss, vehicleMassKg;

    public TorqueFromG(DataObject dataObject) {
        // The 3 matches the three inputBin slots that convert reads.
        super(dataObject.getNodeKey(), 3);
    }

    /**
     * Only what Converter copies is carried over. The copy gets a fresh averager, and mass, loss
     * and smoothing stay zero until its own loopReset.
     */
    protected TorqueFromG(TorqueFromG copyMe) {
        super(copyMe);
    }

    @Override
    protected float convert(double timeMicros) {
        // sum of acceleration, aerodynamic drag and rolling resistance forces
        float g = 9.80665F;  // acceleration due to gravity
        float rho = 1.24F; // [kg/m^3]

        float timeStepMs = inputBin[0];
        float accG = inputBin[1];
        // The factor 3.6 / 1.609344 converts metres per second to miles per hour.
        float speedMph = 3.6F * (inputBin[2] / 1.609344F);
        if (speedMph == 0.0F) {
            return avg.next(0.0F);
        }
        // At 60 mph this factor is 1. At 30 mph it is 2, so slower speeds scale the force up.
        float portionOfSecond = 60.0F / speedMph;
        float dragSpeed = timeStepMs / speedMph;
        // Braking, or any negative acceleration, adds no accelerating force, so only drag and
        // rolling resistance remain.
        float actMSecs = accG > 0.0F ? accG * g : 0.0F;

        float dragForce = 0.2146F * dragSpeed * dragSpeed * rho;
        float rollingForce = 0.14709975F * vehicleMassKg;  // rolling resistance coefficient times g

        // A zero speed input returns early above with a zero output, so portionOfSecond is
        // finite here.
        float out = (vehicleMassKg * actMSecs + dragForce + rollingForce) * portionOfSecond / 61.616997F;

        float totalDrivetrainLoss;
        // The loss is used as a fraction. A loss of 0.15 divides by 0.85, so 100 becomes about
        // 117.6. A loss of exactly 1 would divide by zero, so it is treated as no loss.
        if (drivetrainLoss != 1.0F) {
            totalDrivetrainLoss = 1.0F - (drivetrainLoss);
        } else {
            totalDrivetrainLoss = 1.0F;
        }

        out /= totalDrivetrainLoss;

        return avg.next(out * 7.2330136F);
    }

    @Override
    public void loopReset(DataPreferences dataPreferences) {
        drivetrainLoss = ConverterPrefs.getDrivetrainLoss(dataPreferences);
        // Converts the stored vehicle mass from pounds to kilograms.
        vehicleMassKg = ConverterPrefs.getVehicleMass(dataPreferences) * 0.45359236F;
        outputSmoothing = ConverterPrefs.getTorqueOutputSmoothing(dataPreferences);
        avg.reset(outputSmoothing);
    }

    @Override
    public void addEditPrefsSections(List list, DataPreferences dataPreferences) {
        List divEditPrefs = new ArrayList();
        ConverterPrefs.addDrivetrainLossEditPrefs(divEditPrefs, dataPreferences);
        list.add(new EditPrefsSection("Drag", divEditPrefs));

        divEditPrefs = new ArrayList();
        ConverterPrefs.addVehicleMassEditPrefs(divEditPrefs, dataPreferences);
        list.add(new EditPrefsSection("Vehicle mass", divEditPrefs));

        divEditPrefs = new ArrayList();
        ConverterPrefs.addTorqueOutputSmoothingEditPrefs(divEditPrefs, dataPreferences);
        list.add(new EditPrefsSection("HP/Torque", divEditPrefs));
    }

    @Override
    public Converter createCopy() {
        return new TorqueFromG(this);
    }


}
