/*
 * Builds descriptors for byte-addressed device records (tables, lists and binary code records)
 * from a ResourceBundle. The static parse method reads the list of device IDs and, for each one,
 * creates a descriptor and runs initialize, keeping only the descriptors that succeed. initialize
 * fills the fields in a fixed order: optional display settings first, then the required banner,
 * description, axes and value field type, then sizes, and finally addresses and stock values,
 * which depend on the size and field byte length already parsed. Axis values live in list-model
 * plugs; temperature axes get a filtered model and a header that is rebuilt when the temperature
 * unit changes. The getters expose this state and fall back to defaults for the viewport, grid,
 * origin and prototypes.
 */
package com.daldeno.ecmlink.device.records;

import com.daldeno.ecmlink.gui.FloatRect;
import com.daldeno.ecmlink.model.UnitsHelper;
import com.daldeno.ecmlink.model.UnitsModel;
import com.daldeno.ecmlink.util.ListUtil;
import com.daldeno.ecmlink.util.XFormatter;
import com.daldeno.ecmlink.util.model.ListModelPlug;
import com.daldeno.ecmlink.util.model.ObjectFilter;
import com.jgoodies.binding.list.ArrayListModel;
import com.jgoodies.binding.value.ValueHolder;
import com.jgoodies.binding.value.ValueModel;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.ResourceBundle;

/**
 * Instances are created by parse with their device-definition IDs and then filled in by
 * initialize; a descriptor whose initialize returns false is dropped, so callers of parse only
 * receive descriptors whose required steps all passed.
 */
public class ByteRecordDescriptor extends ByteRecordDescriptorBase {
  /*
   *  Constants
   */
  private static final String Z_AXIS_PREFIX = "z"; // use for tables only
  /**
   * Bundle keys are built by joining a prefix and a suffix, e.g. "x" + "type" gives "xtype"; the
   * value field of a table uses the z prefix, while a list uses the y prefix, so a list's value
   * header key is "yheader".
   */
  private static final String Y_AXIS_PREFIX = "y"; // use for tables and lists
  private static final String X_AXIS_PREFIX = "x"; // use for tables and lists
  private static final String KEY_REVERSE = "reverse";
  private static final String KEY_FLIPXY = "flipxy";
  private static final String KEY_BANNER = "banner";
  private static final String KEY_DESC = "desc";
  /**
   * Per-device keys such as address, addresses, stockvalues and copydeviceids are looked up with
   * "." plus "0x" and the XFormatter.toHex4 text of the device ID appended.
   */
  private static final String KEY_DEVICE_IDS = "deviceids";
  private static final String KEY_COPY_DEVICE_IDS = "copydeviceids";
  /**
   * A single start address is expanded into consecutive addresses, while the plural key supplies
   * every byte address explicitly; the single form is tried first.
   */
  private static final String KEY_ADDRESS = "address";
  private static final String KEY_ADDRESSES = "addresses";
  private static final String KEY_YSIZE = "ysize";
  private static final String KEY_XSIZE = "xsize";
  private static final String KEY_STOCKVALUES = "stockvalues";
  private static final String KEY_ORIGIN = "origin";
  private static final String KEY_GRID = "grid";
  private static final String KEY_VIEWPORT = "viewport";
  private static final String KEY_COLORMAP = "colormap";
  private static final String KEY_VALUE_PROTOTYPES = "valueprototypes";
  /**
   * The four track keys are all-or-nothing: defining some but not all of them fails a table
   * descriptor.
   */
  private static final String KEY_TRACK_XVALUES = "track.xvalues";
  private static final String KEY_TRACK_YVALUES = "track.yvalues";
  private static final String KEY_TRACK_XTYPE = "track.xtype";
  private static final String KEY_TRACK_YTYPE = "track.ytype";
  private static final String KEY_MENU_SETVALUES = "menu.setvalues";

  // may be applied to either the Y or Z axis depending on isTableRecord()
  private static final String KEY_SUFFIX_FIELDTYPE = "fieldtype";
  /**
   * Float8 and Float16 need exactly four parameters and SignedInt8 needs exactly two; any other
   * count fails the field type.
   */
  private static final String KEY_SUFFIX_FIELDPARMS = "fieldparms";
  private static final String KEY_SUFFIX_FIELDRECIP = "fieldrecip";
  private static final String KEY_SUFFIX_FILTERVALS = "filtervals";
  private static final String KEY_SUFFIX_FILTER = "filter";

  // suffixes for X and Y axis
  private static final String KEY_SUFFIX_AXIS_TYPE = "type";
  private static final String KEY_SUFFIX_AXIS_HEADER = "header";
  private static final String KEY_SUFFIX_AXIS_VALUES = "values";
  private static final String KEY_SUFFIX_AXIS_PREC = "prec";

  /**
   * Axis type text is compared without regard to case, so "TempC" also selects the Celsius axis.
   */
  private static final String VALUE_AXIS_TYPE_NUMBER = "number";
  private static final String VALUE_AXIS_TYPE_TEMPC = "tempc";
  private static final String VALUE_AXIS_TYPE_TEMPF = "tempf";
  private static final String VALUE_AXIS_TYPE_TEXT = "text";

  /**
   * Field type names are compared with equals, so the case must match exactly.
   */
  private static final String VALUE_FIELDTYPE_FLOAT8 = "Float8";
  private static final String VALUE_FIELDTYPE_FLOAT16 = "Float16";
  private static final String VALUE_FIELDTYPE_SIGNEDINT8 = "SignedInt8";

  /**
   * The filter name is compared ignoring case.
   */
  private static final String VALUE_FILTER_SCALE = "ScaleFilter";

  /**
   * Defines the type of axis is linear numbers.
   * Maps to X and Y "type" value of "number".
   */
  public static final int AXIS_TYPE_NUMBER = 1;

  /**
   * Defines the type of axis is temperature in Celsius.
   * Maps to X and Y "type" value of "tempc".
   */
  public static final int AXIS_TYPE_TEMPC = 2;

  /**
   * Defines the type of axis is temperature in Fahrenheit.
   * Maps to X and Y "type" value of "tempf".
   */
  public static final int AXIS_TYPE_TEMPF = 3;

  /**
   * Defines the type of axis is described using text values instead of numbers.
   * Maps to X and Y "type" value of "text".
   */
  public static final int AXIS_TYPE_TEXT = 4;

  /**
   * Returned for a missing or unrecognised axis type; either axis parser treats it as a failure.
   */
  private static final int AXIS_TYPE_UNASSIGNED = -1;

  /*
   * Instance Fields
   */
  String bannerText;
  String descText;
  Collection deviceDefIds;
  /**
   * Stays empty until parseAddress succeeds.
   */
  int[] addresses = new int[0];
  /**
   * Both sizes hold this placeholder until parseSize runs; for non-table records ySize is never
   * parsed, and getYSize does not read it for them.
   */
  int xSize = Integer.MAX_VALUE;
  int ySize = Integer.MAX_VALUE;
  int[] stockByteValues; // guaranteed to be 1 byte in length
  int[] stockValues; // may be bigger than 1 byte
  ListModelPlug stockValuesModel;
  FloatRect viewportRect = null;
  FloatRect grid = null;
  FloatRect origin = null;
  String[] valuePrototypes = null;
  boolean reverseOrder = false;
  boolean flipXY;
  // Axis Values data
  int xAxisType = AXIS_TYPE_UNASSIGNED;
  int yAxisType = AXIS_TYPE_UNASSIGNED;
  // axis headers - use a ValueModel that can change - e.g. string from resource bundle, or display of unit of measure info
  ValueModel xAxisHeaderModel;
  ValueModel yAxisHeaderModel;
  // axis values - use a ListModel that can provide filtered/processed values for its elements
  ListModelPlug xAxisValuesModel;
  ListModelPlug yAxisValuesModel;
  ListModelPlug xAxisRawValuesModel;
  ListModelPlug yAxisRawValuesModel;
  // other data for axis  - precision, etc.
  int xAxisPrec;
  int yAxisPrec;
  // track data
  float[] trackXValues;
  float[] trackYValues;
  String trackXDataTypeName;
  String trackYDataTypeName;
  boolean menuSetValues;
  // Value Field type info
  ObjectFilter valueFilter;
  /**
   * Declared as Float8Field but parseFieldType also stores Float16Field and SignedInt8Field
   * instances here, which the assignment requires to be subtypes of it.
   */
  Float8Field valueBaseField;
  String valueHeader;
  int valuePrec;
  ColorMapEntry[] colorMap;

  // candidate grid spacings
  private static final float[] gridOptions =
    new float[] { 2f, 5f, 10f, 20f, 25f, 50f, 100f, 500f };

  /**
   * Used whenever the valueprototypes key is absent.
   */
  private static final String[] defaultValuePrototypes = new String[] { "9999" };

  /**
   * Stores the given list reference as the set of supported device-definition IDs; parse builds
   * that list from one device ID plus any copy IDs.
   */
  ByteRecordDescriptor(String recordId,
                       String descId,
                       int version,
                       List deviceDefIds) {
    super(recordId, descId, version);
    this.deviceDefIds = deviceDefIds;
  }

  public Float8Field getValueBaseField() {
    return valueBaseField;
  }

  /**
   * Without a viewport this reads the raw X values, so the result is in the bundle's own units
   * rather than the displayed temperature unit; it needs xAxisRawValuesModel, which only the full
   * axis parser sets.
   */
  public float getAxisMinX() {
    if (viewportRect != null)
      return viewportRect.getX();

    return ListUtil.findMin(
            xAxisRawValuesModel.getLocalArrayListValue())
      .floatValue();
  }

  public float getAxisMaxX() {
    if (viewportRect != null)
      return viewportRect.getMaxX();

    return ListUtil.findMax(
            xAxisRawValuesModel.getLocalArrayListValue())
      .floatValue();
  }

  /**
   * The value axis defaults to 0..255 unless a viewport is configured.
   */
  public float getAxisMinValue() {
    if (viewportRect != null)
      return viewportRect.getY();

    return 0;
  }

  public float getAxisMaxValue() {
    if (viewportRect != null)
      return viewportRect.getMaxY();

    return 255;
  }

  /**
   * Example: X values 0..1000 give a span of 1000, and 10% of it (100) goes to findClosest with
   * the candidates.
   */
  public float getGridWidth() {
    if (grid != null)
      return grid.getWidth();

    // default to 10% of the length of the axis
    return ListUtil.findClosest((getAxisMaxX() - getAxisMinX()) * 0.1f,
                                gridOptions);
  }

  public float getGridHeight() {
    if (grid != null)
      return grid.getHeight();

    // default to 10% of the length of the axis
    return ListUtil.findClosest((getAxisMaxValue() - getAxisMinValue()) * 0.1f,
                                gridOptions);
  }

  /**
   * The origin defaults to (0, 0) unless the origin key supplied two values.
   */
  public float getOriginX() {
    if (origin != null)
      return origin.getX();

    return 0;
  }

  public float getOriginValue() {
    if (origin != null)
      return origin.getY();

    return 0;
  }

  public String getDescText() {
    return descText;
  }

  public String getBannerText() {
    return bannerText;
  }

  public boolean isReverseOrder() {
    return reverseOrder;
  }

  public boolean isFlipXY() {
    return flipXY;
  }

  public FloatRect getGrid() {
    return grid;
  }

  public FloatRect getViewportRect() {
    return viewportRect;
  }

  public FloatRect getOrigin() {
    return origin;
  }

  /**
   * Returns an array of byte values declared stock on a device,
   * one entry per byte of the record.
   */
  public int[] getStockByteValues() {
    // For 2-byte value fields, initialize replaces this with an array split high byte first, so
    // its length is twice the element count.
    return stockByteValues;
  }

  /**
   * Returns a ListModel containing a Float value for each stock
   * value declared in this descriptor.  getStockValuesModel()
   * is guaranteed to return at most one element per value
   * returned from getElementCount().
   */
  public ValueModel getStockValuesModel() {
    return stockValuesModel;
  }

  /**
   * Returns the max size of the ByteRecord in bytes.  This value
   * will change depending on the size of the value elements in the
   * record.
   */
  public int getByteSize() {
    // Example: a 16 by 16 table of 2-byte values gives 512, a 20-element list of 1-byte values
    // gives 20, and a code binary record uses xSize as its byte count; any other kind gives 0.
    if (isTableRecord()) {
      return getXSize() * getYSize() * getValuesFieldByteLength();
    } else if (isListRecord()) {
      return getXSize() * getValuesFieldByteLength();
    } else if (isCodeBinaryRecord()) {
      return getXSize();  // hack to account for binary flashable records
    }
    return 0;
  }

  /**
   * Returns a value that is the byte length of the record's value elements
   */
  public int getValuesFieldByteLength() {
    // Requires valueBaseField, which is set only after parseFieldType succeeds.
    return getValueBaseField().getByteLength();
  }

  /**
   * Returns the number of value elements in the ByteRecord, based
   * on the size of the descriptor's axes.
   */
  public int getElementCount() {
    // Tables count xSize times ySize cells; lists and code binary records count xSize.
    if (isTableRecord()) {
      return getXSize() * getYSize();
    } else if (isListRecord()) {
      return getXSize();
    } else if (isCodeBinaryRecord()) {
      return getXSize();   // hack to account for binary flashable records
    }
    return 0;
  }

  public int getXSize() {
    return xSize;
  }

  /**
   * Non-table records report xSize as their Y size as well.
   */
  public int getYSize() {
    if (isTableRecord()) {
      return ySize;
    } else if (isListRecord()) {
      return getXSize();
    } else if (isCodeBinaryRecord()) {
      return getXSize(); // hack to account for binary flashable records
    }
    return 0;
  }

  public int[] getByteAddrs() {
    return addresses;
  }

  /**
   * Returns the bundle's prototypes when present, otherwise the single default entry.
   */
  public String[] getValuePrototypes() {
    if (valuePrototypes != null)
      return valuePrototypes;

    return defaultValuePrototypes;
  }

  public String getValueHeader() {
    return valueHeader;
  }

  public int getValuePrec() {
    return valuePrec;
  }

  public ObjectFilter getValueFilter() {
    return valueFilter;
  }

  public ValueModel getXAxisHeaderModel() {
    return xAxisHeaderModel;
  }

  public int getXAxisType() {
    return xAxisType;
  }

  public int getXAxisPrec() {
    return xAxisPrec;
  }

  public ValueModel getXAxisValuesModel() {
    return xAxisValuesModel;
  }

  public ValueModel getXAxisRawValuesModel() {
    return xAxisRawValuesModel;
  }

  public ValueModel getYAxisHeaderModel() {
    return yAxisHeaderModel;
  }

  public int getYAxisType() {
    return yAxisType;
  }

  public int getYAxisPrec() {
    return yAxisPrec;
  }

  public ValueModel getYAxisValuesModel() {
    return yAxisValuesModel;
  }

  public ValueModel getYAxisRawValuesModel() {
    return yAxisRawValuesModel;
  }

  public boolean hasTrackData() {
    // Only tables can report track data, and only when all four track values parsed.
    return isTableRecord() &&
      (trackXDataTypeName != null && trackXValues != null &&
       trackYDataTypeName != null && trackYValues != null);
  }

  public String getTrackXDataTypeName() {
    return trackXDataTypeName;
  }

  public float[] getTrackXValues() {
    return trackXValues;
  }

  public String getTrackYDataTypeName() {
    return trackYDataTypeName;
  }

  public float[] getTrackYValues() {
    return trackYValues;
  }

  public boolean doMenuSetValues() {
    return menuSetValues;
  }

  public ColorMapEntry[] getColorMap() {
    return colorMap;
  }

  /**
   * Records are tested in iteration order and each one is checked for device-and-address
   * compatibility and then record ID, so an earlier record that only matches by ID is returned
   * ahead of a later one that matches by device.
   */
  public ByteRecord findCompatibleRecord(Collection records) {
    for (Iterator iter = records.iterator(); iter.hasNext();) {
      ByteRecord test = (ByteRecord) iter.next();
      // match on compatible device and addresses, or else on record ID
      if (isCompatibleWithRecord(test))
        return test;
      else if (getRecordId().equals(test.getRecordID()))
        return test;
    }

    return null;
  }

  /**
   * Returns a collection that contains an Integer object
   * for each supported device definition.  This value is
   * composed of the Device ID high byte and Definition ID
   * low byte.
   */
  Collection getSupportedDeviceDefIds() {
    return deviceDefIds;
  }

  public boolean isCompatibleWithDevice(int deviceId, int defId) {
    // Only the low byte of each argument is used; e.g. deviceId 0x12 and defId 0x34 become 0x1234,
    // and a deviceId of 0x112 gives the same result.
    Integer defValue = new Integer(((deviceId & 0xFF) << 8) | (defId & 0xFF));
    return getSupportedDeviceDefIds().contains(defValue);
  }

  /**
   * Arrays.equals requires the two address arrays to have the same length and the same order.
   */
  public boolean isCompatibleWithRecord(ByteRecord record) {
    return
      isCompatibleWithDevice(record.getDeviceId(), record.getDefinitionId()) &&
      Arrays.equals(record.getByteAddrs(), getByteAddrs());
  }

  /**
   * Two descriptors are compatible when they share the record ID and at least one
   * device-definition ID.
   */
  boolean isCompatibleWithDescriptor(ByteRecordDescriptor desc) {
    if (desc.getRecordId().equals(this.getRecordId()))
      return ListUtil.containsAny(getSupportedDeviceDefIds(),
                                  desc.getSupportedDeviceDefIds());
    else return false;
  }

  /**
   * The order matters: parseReverse must run before the axis and stock value parsers, which read
   * isReverseOrder, and parseSize plus the field type must come before parseAddress and
   * parseStockValues, which use getByteSize and getElementCount.
   */
  boolean initialize(ResourceBundle bundle,
                     String deviceDefValue) {
    parseViewport(bundle);
    parseGrid(bundle);
    parseOrigin(bundle);
    parseReverse(bundle);
    parseMenuItems(bundle);
    parseFlipXY(bundle);
    parseColormap(bundle);
    parsePrototypes(bundle);
    // Most later required steps still run after an earlier failure, so missing keys get logged;
    // the result is the AND of all required steps.
    boolean result = true;
    result &= parseBanner(bundle);
    result &= parseDesc(bundle);
    // The core path parses only axis types and the value field; it sets no axis headers, axis
    // values, track data or value filter.
    if (coreValuesOnly)
      result &= parseCoreAxisAndFieldType(bundle, result);
    else
      result &= parseAxisAndFieldType(bundle, result);  
    result &= parseSize(bundle);
    // Addresses are parsed only when everything before succeeded, because getByteSize needs both
    // the sizes and the value field.
    if (result)
      result &= parseAddress(bundle, deviceDefValue);
    if (result) {
      result &= parseStockValues(bundle, deviceDefValue);
      // Each 2-byte stock value is split high byte first; e.g. 0x1234 becomes 0x12 then 0x34, and
      // bits above the low 16 are masked off.
      if (result && getValuesFieldByteLength() == 2) {
        stockByteValues = new int[stockValues.length * 2];
        for (int index = 0; index < stockValues.length; index++) {
          stockByteValues[(index * 2)] =
            (stockValues[index] & 0x0000FF00) >> 8;
          stockByteValues[(index * 2) + 1] =
            (stockValues[index] & 0x000000FF);
        }
      }
    }
    
    return result;
  }

  /**
   * The incoming result carries earlier failures: if the banner or description failed, the value
   * header and field type are not parsed at all.
   */
  private boolean parseCoreAxisAndFieldType(ResourceBundle bundle, boolean result) {
    xAxisType = parseAxisType(bundle, X_AXIS_PREFIX);
    if (xAxisType != AXIS_TYPE_UNASSIGNED) {
      if (isTableRecord()) {
        yAxisType = parseAxisType(bundle, Y_AXIS_PREFIX);
        if (yAxisType == AXIS_TYPE_UNASSIGNED)
          result = false;
      }
    } else
      result = false;

    if (result) {
      String prefix = Y_AXIS_PREFIX;
      if (isTableRecord())
        prefix = Z_AXIS_PREFIX;
                  
      valueHeader = loadParameter(bundle, prefix + KEY_SUFFIX_AXIS_HEADER, true);
      if (valueHeader != null) {
        valuePrec = parseAxisPrec(bundle, prefix);
        result &= parseFieldType(bundle, prefix);
      } else
        result = false;
    }

    return result;
  }

  /**
   * As in the core variant, an earlier failure passed in via result skips the value section,
   * although both axes are still parsed.
   */
  private boolean parseAxisAndFieldType(ResourceBundle bundle, boolean result) {
    // first parse X axis values
    xAxisType = parseAxisType(bundle, X_AXIS_PREFIX);
    if (xAxisType != AXIS_TYPE_UNASSIGNED) {
      xAxisHeaderModel =
        parseAxisHeader(bundle, X_AXIS_PREFIX, xAxisType);
      xAxisRawValuesModel =
        parseAxisValues(bundle, X_AXIS_PREFIX, xAxisType);
      xAxisPrec = parseAxisPrec(bundle, X_AXIS_PREFIX);
      
      if (xAxisHeaderModel != null && xAxisRawValuesModel != null) {
        xAxisValuesModel =
          produceFilteredModel(xAxisRawValuesModel, xAxisType);

        // only parse the rest of the axes if we are a table
        if (isTableRecord()) {
          // now check for track data
          trackXValues = parseFloatArrayParameter(bundle, KEY_TRACK_XVALUES, false);
          // The track arrays and type names are parsed for tables only, and each is optional on
          // its own.
          trackYValues = parseFloatArrayParameter(bundle, KEY_TRACK_YVALUES, false);
          trackXDataTypeName = loadParameter(bundle, KEY_TRACK_XTYPE, false);
          trackYDataTypeName = loadParameter(bundle, KEY_TRACK_YTYPE, false);
          // if any of the 4 is defined
          if (trackXValues != null || trackYValues != null ||
              trackXDataTypeName != null || trackYDataTypeName != null) {
            // all 4 must be defined
            if (trackXValues == null || trackYValues == null ||
                trackXDataTypeName == null || trackYDataTypeName == null) {
              // fail
              result = false;
            }
          }
              
          // next parse Y axis values
          yAxisType = parseAxisType(bundle, Y_AXIS_PREFIX);
          // The Y axis is still parsed after a failed track check, and the value section below is
          // then skipped because result is already false.
          if (yAxisType != AXIS_TYPE_UNASSIGNED) {
            yAxisHeaderModel =
              parseAxisHeader(bundle, Y_AXIS_PREFIX, yAxisType);
            yAxisRawValuesModel =
              parseAxisValues(bundle, Y_AXIS_PREFIX, yAxisType);
            yAxisPrec = parseAxisPrec(bundle, Y_AXIS_PREFIX);

            if (yAxisHeaderModel != null && yAxisRawValuesModel != null) {
              yAxisValuesModel =
                produceFilteredModel(yAxisRawValuesModel, yAxisType);
            } else
              result = false;
          } else
            result = false;
        }
      } else
        result = false;
    } else
      result = false;

    // The value header, precision, field type and filter are read only when both axes parsed.
    if (result) {
      String prefix = Y_AXIS_PREFIX;
      if (isTableRecord())
        prefix = Z_AXIS_PREFIX;

      // the header is required even for lists
      valueHeader = loadParameter(bundle, prefix + KEY_SUFFIX_AXIS_HEADER, true);
      if (valueHeader != null) {
        valuePrec = parseAxisPrec(bundle, prefix);
        result &= parseFieldType(bundle, prefix);
        if (result) {
          // only filter if field type loads correctly
          result &= parseValueFilter(bundle, prefix);
        }
      } else
        result = false;
    }

    return result;
  }

  /**
   * Returns false when the type key is missing, the parameter list is missing or has the wrong
   * length, or the name is not one of the three known types; only the last two of these log a
   * message here.
   */
  private boolean parseFieldType(ResourceBundle bundle,
                                 String prefix) {
    final String fieldTypeName =
      loadParameter(bundle, prefix + KEY_SUFFIX_FIELDTYPE, true);
    if (fieldTypeName == null)
      return false;
    else if (VALUE_FIELDTYPE_FLOAT8.equals(fieldTypeName)) {
      float[] fieldParms = parseFloatArrayParameter(bundle, prefix + KEY_SUFFIX_FIELDPARMS, true);
      if (fieldParms == null) {
        return false;
      }
      // A wrong count is logged and fails the field type.
      if (fieldParms.length != 4) {
        logInitExceptionText(VALUE_FIELDTYPE_FLOAT8 + " " + KEY_SUFFIX_FIELDPARMS + " must contain exactly 4 float values");
        return false;
      }
      // The four parameters are passed positionally in the order the bundle lists them.
      valueBaseField = new Float8Field(fieldParms[0], fieldParms[1],
                                       fieldParms[2], fieldParms[3]);
      String recipValue = loadParameter(bundle, prefix + KEY_SUFFIX_FIELDRECIP, false);
      // Boolean.valueOf gives true only for "true" in any case, so any other text leaves the field
      // unreciprocated.
      if (recipValue != null && Boolean.valueOf(recipValue).booleanValue()) {
        valueBaseField.reciprocateRaw();
      }
      return true;
    } else if (VALUE_FIELDTYPE_FLOAT16.equals(fieldTypeName)) {
      float[] fieldParms = parseFloatArrayParameter(bundle, prefix + KEY_SUFFIX_FIELDPARMS, true);
      if (fieldParms == null) {
        return false;
      }
      if (fieldParms.length != 4) {
        logInitExceptionText(VALUE_FIELDTYPE_FLOAT16 + " " + KEY_SUFFIX_FIELDPARMS + " must contain exactly 4 float values");
        return false;
      }
      valueBaseField = new Float16Field(fieldParms[0], fieldParms[1],
                                       fieldParms[2], fieldParms[3]);
      String recipValue = loadParameter(bundle, prefix + KEY_SUFFIX_FIELDRECIP, false);
      if (recipValue != null && Boolean.valueOf(recipValue).booleanValue()) {
        valueBaseField.reciprocateRaw();
      }
      return true;
    } else if (VALUE_FIELDTYPE_SIGNEDINT8.equals(fieldTypeName)) {
      float[] fieldParms = parseFloatArrayParameter(bundle, prefix + KEY_SUFFIX_FIELDPARMS, true);
      if (fieldParms == null) {
        return false;
      }
      if (fieldParms.length != 2) {
        logInitExceptionText(VALUE_FIELDTYPE_SIGNEDINT8 + " " + KEY_SUFFIX_FIELDPARMS + " must contain exactly 2 float values");
        return false;
      }
      // SignedInt8 reads no fieldrecip key, so it is never reciprocated.
      valueBaseField = new SignedInt8Field(fieldParms[0], fieldParms[1]);
      return true;
    }

    logInitExceptionText("Unknown " + KEY_SUFFIX_FIELDTYPE + " value of '" + fieldTypeName + "'");
    return false;
  }

  /**
   * No filter key means success with valueFilter left null; a named filter without filtervals, or
   * a ScaleFilter with fewer than four values, fails without a log message; an unknown name with
   * values is logged.
   */
  private boolean parseValueFilter(ResourceBundle bundle,
                                   String prefix) {
    final String filterName =
      loadParameter(bundle, prefix + KEY_SUFFIX_FILTER, false);
    if (filterName == null) {
      return true;
    } else {
      // grab the filter params
      float[] filterVals =
        parseFloatArrayParameter(bundle, prefix + KEY_SUFFIX_FILTERVALS, false);
      // A named filter needs filtervals. ScaleFilter reads four of them, so a shorter list fails
      // the descriptor.
      if (filterVals == null)
        return false;
          
      if (VALUE_FILTER_SCALE.equalsIgnoreCase(filterName)) {
        if (filterVals.length < 4)
          return false;
        valueFilter =
          new ByteRecordFilter(filterVals[0], filterVals[1],
                               filterVals[2], filterVals[3]);
        return true;
      }
    }

    logInitExceptionText("Unknown " + KEY_SUFFIX_FILTER + " value of '" + filterName + "'");
    return false;
  }

  /**
   * equalsIgnoreCase returns false for a null argument, so a missing key falls through to
   * AXIS_TYPE_UNASSIGNED.
   */
  private int parseAxisType(ResourceBundle bundle,
                            String axisPrefix) {
    final String typeName =
      loadParameter(bundle, axisPrefix + KEY_SUFFIX_AXIS_TYPE, true);
    if (VALUE_AXIS_TYPE_NUMBER.equalsIgnoreCase(typeName))
      return AXIS_TYPE_NUMBER;
    else if (VALUE_AXIS_TYPE_TEMPC.equalsIgnoreCase(typeName))
      return AXIS_TYPE_TEMPC;
    else if (VALUE_AXIS_TYPE_TEMPF.equalsIgnoreCase(typeName))
      return AXIS_TYPE_TEMPF;
    else if (VALUE_AXIS_TYPE_TEXT.equalsIgnoreCase(typeName))
      return AXIS_TYPE_TEXT;
    else
      return AXIS_TYPE_UNASSIGNED;
  }

  /**
   * Precision defaults to 0 when the key is absent.
   */
  private int parseAxisPrec(ResourceBundle bundle,
                            String axisPrefix) {
    Integer precValue =
      parseIntParameter(bundle, axisPrefix + KEY_SUFFIX_AXIS_PREC, false);
    return precValue != null ? precValue.intValue() : 0;
  }

  /**
   * Number and text axes get a fixed header; temperature axes get a holder whose text is the
   * bundle header followed by the current temperature unit label in parentheses, refreshed
   * whenever the units model's temperatureIndex changes.
   */
  private ValueModel parseAxisHeader(ResourceBundle bundle,
                                     String axisPrefix,
                                     int axisType) {
    final String value =
      loadParameter(bundle, axisPrefix + KEY_SUFFIX_AXIS_HEADER, true);
    if (value == null)
      return null;
    else {
      switch (axisType) {
      case AXIS_TYPE_NUMBER:
      case AXIS_TYPE_TEXT: {
        return new ValueHolder(value);
      }
      case AXIS_TYPE_TEMPC:
      case AXIS_TYPE_TEMPF: {
        ValueModel valueHolder = new ValueHolder("");
        TemperatureChangeListener tempListener =
          new TemperatureChangeListener(valueHolder, value);
        ValueModel unitsModel =
          UnitsModel.getInstance().getBeanAdapter().getValueModel("temperatureIndex");
        unitsModel.addValueChangeListener(tempListener);
        return valueHolder;
      }
      default: {
        return null;
      }
      }
    }
  }

  /**
   * Text axes keep the loaded strings, while numeric axes are converted to Float objects; a
   * missing numeric list returns null, which fails the axis.
   */
  private ListModelPlug parseAxisValues(ResourceBundle bundle,
                                    String axisPrefix,
                                    int axisType) {
    Object[] axisValues = null;
    if (axisType == AXIS_TYPE_TEXT) {
      axisValues = loadArrayParameter(bundle, axisPrefix + KEY_SUFFIX_AXIS_VALUES, true);
    } else {
      float[] values = parseFloatArrayParameter(bundle, axisPrefix + KEY_SUFFIX_AXIS_VALUES, false);
      if (values == null)
        return null;
      axisValues = ListUtil.convertToFloatArray(values);
    }
    ArrayListModel listModel =
      new ArrayListModel(Arrays.asList(axisValues));
    ValueHolder listHolder = new ValueHolder(listModel);
    ListModelPlug listPlug = new ListModelPlug(listHolder, null, false);
    // Reverse access follows isReverseOrder, which is why parseReverse runs before the axis
    // parsers.
    listPlug.setReverseSubjectAccess(isReverseOrder());

    return listPlug;
  }

  /**
   * Number and text axes get a plug with no filter installed, so their values pass through
   * unchanged.
   */
  private ListModelPlug produceFilteredModel(ValueModel rawModel, int axisType) {
    ListModelPlug filteredModel =
      new ListModelPlug(rawModel, null, false);
    if (axisType == AXIS_TYPE_TEMPC)
      UnitsHelper.installFilter(filteredModel, "typeTemperatureFromC");
    else if (axisType == AXIS_TYPE_TEMPF)
      UnitsHelper.installFilter(filteredModel, "typeTemperatureFromF");
    return filteredModel;
  }

  /**
   * Defaults to false; only a value Boolean.valueOf reads as true enables reversed order.
   */
  private void parseReverse(ResourceBundle bundle) {
    reverseOrder = false;
    String reverseString = loadParameter(bundle, KEY_REVERSE, false);
    if (reverseString != null) {
      Boolean revOrd = Boolean.valueOf(reverseString);
      reverseOrder = revOrd.booleanValue();
    }
  }

  /**
   * Unlike the other flags this one defaults to true, so only an explicit non-"true" value
   * disables it.
   */
  private void parseMenuItems(ResourceBundle bundle) {
    menuSetValues = true;

    final String setValuesString =
      loadParameter(bundle, KEY_MENU_SETVALUES, false);
    if (setValuesString != null) {
      Boolean bool = Boolean.valueOf(setValuesString);
      menuSetValues = bool.booleanValue();
    }
  }

  /**
   * Defaults to false; only a value Boolean.valueOf reads as true flips the axes.
   */
  private void parseFlipXY(ResourceBundle bundle) {
    flipXY = false;
    String revXYString = loadParameter(bundle, KEY_FLIPXY, false);
    if (revXYString != null) {
      Boolean revXYOrd = Boolean.valueOf(revXYString);
      flipXY = revXYOrd.booleanValue();
    }
  }

  private void parsePrototypes(ResourceBundle bundle) {
    String[] prototypes =
      loadArrayParameter(bundle, KEY_VALUE_PROTOTYPES, false);
    if (prototypes != null)
      valuePrototypes = prototypes;
  }

  /**
   * The list is read as value and colour pairs; e.g. "0, 255, 100, 65280" gives two entries, the
   * colour is truncated to int, and the entries are sorted by ascending value. An odd count is
   * logged and leaves colorMap null.
   */
  private void parseColormap(ResourceBundle bundle) {
    float[] values = parseFloatArrayParameter(bundle, KEY_COLORMAP, false);
    if (values == null)
      return;

    if ((values.length & 1) == 1) {
      logInitExceptionText("Invalid " + KEY_COLORMAP + " specification '" + loadParameter(bundle, KEY_COLORMAP, false) +
                 "'.  Must be an even number of elements.");
      return;
    }

    try {
      colorMap = new ColorMapEntry[values.length / 2];
      for (int index = 0; index < values.length; index += 2) {
        ColorMapEntry entry =
          new ColorMapEntry(values[index], (int) values[index + 1]);
        colorMap[index / 2] = entry;
      }

      Arrays.sort(colorMap, new Comparator() {
          public int compare(Object o1, Object o2) {
            ColorMapEntry e1 = (ColorMapEntry) o1;
            ColorMapEntry e2 = (ColorMapEntry) o2;
            return Float.compare(e1.value, e2.value);
          }
        });
    } catch (Exception e) {
      logInitExceptionText("Invalid " + KEY_COLORMAP + " specification '" + loadParameter(bundle, KEY_COLORMAP, false) +
                 "'");
      return;
    }
  }

  /**
   * Exactly four values are required; they go to FloatRect.setCorners, and the axis getters then
   * read its x, maxX, y and maxY.
   */
  private void parseViewport(ResourceBundle bundle) {
    float[] values = parseFloatArrayParameter(bundle, KEY_VIEWPORT, false);
    if (values == null)
      return;

    if (values.length != 4) {
      logInitExceptionText("Invalid " + KEY_VIEWPORT + " specification '" + loadParameter(bundle, KEY_VIEWPORT, false) +
                 "'");
      return;
    }

    viewportRect = new FloatRect();
    viewportRect.setCorners(values[0], values[1], values[2], values[3]);
  }

  /**
   * Two values are required; the rectangle is anchored at 0,0 with the two values as its far
   * corner, and getGridWidth and getGridHeight read its size.
   */
  private void parseGrid(ResourceBundle bundle) {
    float[] values = parseFloatArrayParameter(bundle, KEY_GRID, false);
    if (values == null)
      return;

    if (values.length != 2) {
      logInitExceptionText("Invalid " + KEY_GRID + " specification '" + loadParameter(bundle, KEY_GRID, false) + "'");
      return;
    }

    grid = new FloatRect();
    grid.setCorners(0, 0, values[0], values[1]);
  }

  /**
   * Two values are required; the result is a zero-size rectangle whose x and y are read by
   * getOriginX and getOriginValue.
   */
  private void parseOrigin(ResourceBundle bundle) {
    float[] values = parseFloatArrayParameter(bundle, KEY_ORIGIN, false);
    if (values == null)
      return;

    if (values.length != 2) {
      logInitExceptionText("Invalid " + KEY_ORIGIN + " specification '" + loadParameter(bundle, KEY_ORIGIN, false) + "'");
      return;
    }

    origin = new FloatRect(values[0], values[1], 0, 0);
  }

  /**
   * The banner is required; a missing key fails initialize.
   */
  private boolean parseBanner(ResourceBundle bundle) {
    bannerText = loadParameter(bundle, KEY_BANNER, true);
    return bannerText != null;
  }

  /**
   * The description is required as well.
   */
  private boolean parseDesc(ResourceBundle bundle) {
    descText = loadParameter(bundle, KEY_DESC, true);
    return descText != null;
  }

  /**
   * Example: a start address of 0x100 with a byte size of 3 gives 0x100, 0x101 and 0x102. An
   * explicit list must have exactly getByteSize entries or it is logged and rejected.
   */
  private boolean parseAddress(ResourceBundle bundle, String deviceDefValue) {
    Integer addr = parseIntParameter(bundle, KEY_ADDRESS + "." + deviceDefValue, true);
    if (addr != null) {
      int value = addr.intValue();
      int size = getByteSize();
      addresses = new int[size];
      for (int i = 0; i < size; i++)
        addresses[i] = value + i;
    } else {
      int[] addrs = parseIntArrayParameter(bundle, KEY_ADDRESSES + "." + deviceDefValue, true);
      if (addrs == null)
        return false;
      else if (addrs.length != getByteSize()) {
        logInitExceptionText("Addresses of length " + addrs.length +
                   " != size of " + getByteSize());
        return false;
      } else
        addresses = addrs;
    }

    return true;
  }

  /**
   * xsize is always required, and ysize is read only for tables.
   */
  private boolean parseSize(ResourceBundle bundle) {
    Integer size = parseIntParameter(bundle, KEY_XSIZE, true);
    if (size != null) {
      xSize = size.intValue();
      if (isTableRecord()) {
        size = parseIntParameter(bundle, KEY_YSIZE, true);
        if (size != null)
          ySize = size.intValue();
        else
          return false;
      }
    } else
      return false;

    return true;
  }

  /**
   * The count must equal getElementCount, not the byte size; for 2-byte fields initialize expands
   * the values into bytes afterwards.
   */
  private boolean parseStockValues(ResourceBundle bundle, String deviceDefValue) {
    int[] values = parseIntArrayParameter(bundle, KEY_STOCKVALUES + "." + deviceDefValue, true);
    if (values == null)
      return false;
    else if (values.length != getElementCount()) {
      logInitExceptionText("Stock values length of " + values.length +
                 " != size of " + getElementCount());
      return false;
    }

    stockValues = values;
    // Both arrays share this reference until initialize replaces stockByteValues for 2-byte
    // fields.
    stockByteValues = values;

    // convert stock values to type compatible with list model
    Object[] floatValues = ListUtil.convertToFloatArray(stockValues);

    ArrayListModel listModel =
      new ArrayListModel(Arrays.asList(floatValues));
    ValueHolder listHolder = new ValueHolder(listModel);
    stockValuesModel = new ListModelPlug(listHolder, null, false);
    stockValuesModel.setReverseSubjectAccess(isReverseOrder());

    return true;
  }

  /**
   * Each device ID gets its own descriptor, which also matches any IDs listed under its
   * copydeviceids key; the result is null when deviceids is missing or no descriptor initializes.
   */
  static List parse(ResourceBundle bundle,
                         String recordName,
                         String descId,
                         int version) {
    // read in all the DeviceIDs and use them to load their descriptors
    int[] deviceIds = parseIntArrayParameter(bundle, KEY_DEVICE_IDS, true);
    if (deviceIds == null)
      return null;

    ArrayList descriptors = new ArrayList();
    List devices = Arrays.asList(ListUtil.convertToIntegerArray(deviceIds));

    for (Iterator iter = devices.iterator(); iter.hasNext();) {
      Integer deviceID = (Integer) iter.next();

      ArrayList defIDs = new ArrayList();
      defIDs.add(deviceID);
      // This hex text is the key suffix used for every per-device lookup in initialize.
      final String deviceDefValue = "0x" + XFormatter.toHex4(deviceID.intValue());
      int[] copyIds = parseIntArrayParameter(bundle, KEY_COPY_DEVICE_IDS + "." + deviceDefValue, false);
      if (copyIds != null)
        defIDs.addAll(
          Arrays.asList(ListUtil.convertToIntegerArray(copyIds)));

      ByteRecordDescriptor desc = new ByteRecordDescriptor(recordName, descId, version, defIDs);
      final boolean result = desc.initialize(bundle,
          deviceDefValue);
      if (result)
        descriptors.add(desc);
    }

    return descriptors.size() == 0 ? null : descriptors;
  }

  /**
   * Keeps a temperature axis header in step with the chosen temperature unit; any property change
   * it receives rebuilds the text.
   */
  static class TemperatureChangeListener
    implements PropertyChangeListener {
    final ValueModel model;
    final String prefix;

    public TemperatureChangeListener(ValueModel model, String prefix) {
      this.model = model;
      this.prefix = prefix;
      // Sets the text immediately so the header is not left empty before the first unit change.
      updateString();
    }

    void updateString() {
      String newText = prefix + " (" +
        UnitsModel.getInstance().getTemperatureUnitsLabel() + ")";
      model.setValue(newText);
    }

    public void propertyChange(PropertyChangeEvent evt) {
      updateString();
    }
  }

}
