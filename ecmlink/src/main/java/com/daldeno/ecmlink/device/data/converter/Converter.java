package com.daldeno.ecmlink.device.data.converter;

import com.daldeno.ecmlink.device.data.DataAdapter;
import com.daldeno.ecmlink.device.data.DataManager;
import com.daldeno.ecmlink.device.data.DataObject;
import com.daldeno.ecmlink.device.data.DataPreferences;
import com.daldeno.ecmlink.device.data.DisplayChainDesc;
import com.daldeno.ecmlink.device.data.SystemDataAdapter;
import com.daldeno.ecmlink.device.data.UserDataAdapter;
import com.daldeno.ecmlink.util.BasicStrings;

import java.lang.reflect.InvocationTargetException;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Base of every value converter in a chain. Inputs arrive one at a time through receiveInput, and
 * convert runs only once every bin of the current set has been filled.
 */
public abstract
class
Converter
{
    private static
    final
    Logger logger
            = Logger.getLogger(
            Converter.class
                    .getName()
                                      );

    private static
    final
    boolean fineLogging
            = logger.isLoggable(
            Level.FINE
                               );

    private static
    final
    boolean finestLogging
            = logger.isLoggable(
            Level.FINEST
                               );

    private static
    final
    String defaultConverterPackage
            = Converter.class
            .getPackage()
            .getName();

    /**
     * Upper bound on inputs per converter, enforced in the constructor. The lookup tables go
     * further than this.
     */
    public static
    final
    int INPUT_BIN_MAX_COUNT
            = 4;

    /**
     * Signature that loadConverterClass looks for, so every loadable converter needs a public
     * constructor taking one DataObject.
     */
    private static
    final
    Class[] CONVERTER_CONSTRUCTOR_PARAMETERS
            = {DataObject.class};

    protected
    final
    String converterKey;

    // The constructor ensures that the number of inputs here
    // is less than or equal to the maximum number of inputs
    protected
    final
    float[] inputBin;

    // When there are multiple inputs, we need to be able to
    // detect when all inputs have been received.  For this, we need
    // a mask and its maximum value.
    // We use power-of-2 bit flags (0x1, 0x02, 0x04, 0x08) for this
    protected
    int inputBinMask;
    protected
    final
    int fullInputBinMask;

    // When there is only one input, inputs are directly forwarded.
    protected
    final
    boolean singleInput;

    // Indexed by the number of inputs n.
    // The n-th entry is a mask with the lowest n bits set
    // and zeros for all other bits.
    private static
    final
    int[] fullInputBinMaskLookup
            = {0x00,0x01,0x03,0x07,0x0f,0x1f,0x3f,0x7f,0xff};
            //  0    1    3    7   15   31   63  127  255


    // Indexed by the input bin id; holds the bit flag of that bin.
    private static
    final
    int[] inputBinMaskLookup
            = {0x01,0x02,0x04,0x08,0x10,0x20,0x40,0x80};


    /**
     * Number of input bins, fixed at construction.
     */
    public
    int
    getNumInputBins()
    {
        return inputBin.length;
    }


    /**
     * Computes the output from the values now in inputBin. It is called only after every bin has
     * been set since the previous call.
     */
    protected
    abstract
    float
    convert(double aTime);


    /**
     * Clears any per-loop state so the next input is handled as the first one again.
     */
    public
    abstract
    void
    loopReset(DataPreferences aDefaultDataPrefs);


    /**
     * The return-value is Float.MIN_VALUE if the input is
     * not yet complete.
     */

    public
    float
    receiveInput(double aTime,
                 float aInputValue,
                 int aInputBinId)
    {
        // With one input there is no mask to track, so every value produces an output at once.
        if (singleInput)
        {
            inputBin[0] = aInputValue;
            return convert(aTime);
        }
        else
        {
            // An id outside 0 to inputBin.length-1 throws ArrayIndexOutOfBoundsException. A
            // repeated id before the set completes overwrites the earlier value without advancing
            // the mask.
            inputBin[aInputBinId] = aInputValue;
            inputBinMask |= inputBinMaskLookup[aInputBinId];
            // For example, with three inputs fullInputBinMask is 0x07, so convert runs only once
            // bins 0, 1 and 2 have each arrived, in any order.
            if (inputBinMask == fullInputBinMask)
            {
                // Clearing the mask before convert makes the next value start a new set.
                inputBinMask = 0x00;
                return convert(aTime);
            }
        }
        return Float.MIN_VALUE;
    }


    /**
     * Each subclass returns a new instance with the same key and input count. Per-instance state
     * is not carried over unless the subclass copies it.
     */
    public abstract
    Converter
    createCopy();


    /**
     * Lets a converter change how its output is displayed. The default leaves the description as
     * it is.
     */
    public
    void
    applyOverrides(DisplayChainDesc aDisplayDesc)
    {
    }


    /**
     * aInputs must be between 0 and INPUT_BIN_MAX_COUNT. A negative count makes the mask lookup
     * throw, and zero leaves a full mask of 0, which no input ever matches.
     */
    protected
    Converter(String aConverterKey,
              int aInputs)
    {
        if (aInputs > INPUT_BIN_MAX_COUNT)
        {
            throw new IllegalArgumentException(
                    "Too many inputs.  Maximum is "
                    + INPUT_BIN_MAX_COUNT
                                              );
        }

        converterKey = aConverterKey;

        inputBinMask = 0x00;
        fullInputBinMask
                = fullInputBinMaskLookup[aInputs];
        singleInput = 1 == aInputs;
        inputBin = new float[aInputs];
    }


    /**
     * Copies only the key and the input count. The bins and mask start empty.
     */
    protected
    Converter(Converter aCopyFrom)
    {
        this(aCopyFrom.converterKey,
             aCopyFrom.inputBin.length);
    }


    /**
     * Returns an instance of a subclass of Converter.
     *
     * If the data object references a data adapter which is
     * of type SystemDataAdapter or UserDataAdapter, only built-in
     * converter classes will be used.  External converters are
     * reserved for data objects from other data adapters.
     *
     * @param aDataObject  The DataObject which needs a Converter
     * @return The Converter
     */
    public static
    Converter
    constructConverter(DataObject aDataObject)
    {        
        Converter converter = null;
        
        String[] nodeKeySplit
                = BasicStrings.dotSplit(aDataObject.getNodeKey());

        DataAdapter adapter
                = DataManager.getAdapterByArea(nodeKeySplit[1]);
        if (null == adapter)
        {
            throw new IllegalArgumentException(
                    "Unable to find adapter "
                    + nodeKeySplit[1]
                                              );
        }

        // The converter class name, relative to its package.
        String converterName
                = aDataObject.getString("converter");

        // There are no external converters for data objects
        // derived from data adapters of type SystemDataAdapter
        // or UserDataAdapter.
        if (!(adapter instanceof SystemDataAdapter)
                && !(adapter instanceof UserDataAdapter))
        {
            // For other adapters, the adapter's own package is tried first, so a converter there
            // overrides a built-in one of the same name.
            converter
                    = loadConverterClass(adapter.getConverterPackageName()
                                         + "."
                                         + converterName,
                                         aDataObject
                                        );
        }

        // If an external converter cannot be found, try
        // the built-in directory.
        if (null == converter)
        {
            converter
                    = loadConverterClass(defaultConverterPackage
                                         + "."
                                         + converterName,
                                         aDataObject
                                        );

            if (null == converter)
            {
                throw new IllegalArgumentException(
                        "Failed to load converter class "
                        + converterName
                                               );
            }
        }

        return converter;
    }


    /**
     * Returns null on any failure instead of throwing, so the caller can fall back to another
     * package. A class that is not a Converter still throws ClassCastException out of this method.
     */
    private
    static
    Converter
    loadConverterClass(String aConverterClassname,
                       DataObject aDataObject)
    {
        Converter converter = null;

        if (finestLogging)
        {
            logger.finest(
                    "Attempting to instantiate converter class "
                    + aConverterClassname
                         );
        }

        try
        {
            converter
                    =(Converter)Converter.class
                                         .getClassLoader()
                                         .loadClass(
                                                 aConverterClassname
                                                   )
                                         .getConstructor(
                                                 CONVERTER_CONSTRUCTOR_PARAMETERS
                                                        )
                                         .newInstance(aDataObject);
        }
        catch (InvocationTargetException
                | NoSuchMethodException
                | IllegalAccessException
                | InstantiationException e)
        {
            converter = null;
            logger.log(
                    Level.WARNING,
                    "Failed to instantiate converter class "
                    + aConverterClassname,
                    e);
        }
        catch (ClassNotFoundException e)
        {
            // A missing class is the normal result when no external override exists, so it is only
            // traced and not logged as a warning.
            converter = null;

            if (fineLogging)
            {
                logger.finest(
                        "Failed to find converter class "
                        + aConverterClassname
                             );
            }
        }

        return converter;
    }


    /**
     * Adds this converter's editable preferences to the list. The default adds none.
     */
    public
    void
    addEditPrefsSections(List aEditPrefsSections,
                         DataPreferences aDataPrefs)
    {
    }


    /**
     * Uses the converter key, which is the data object's node key for the subclasses here.
     */
    public
    String
    getDataPrefsKeyPrefix()
    {
        return converterKey;
    }
        
}
