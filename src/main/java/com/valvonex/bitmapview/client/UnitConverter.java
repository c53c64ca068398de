/*
 * Formats lengths, areas, resolutions and screen sizes as text in one of four units (0 pixels or
 * points, 1 mm, 2 cm, 3 inch), and parses typed values back. Each instance holds three unit
 * choices that the getters load lazily from the settings object, in slots 1, 2 and 10. The setters
 * write a changed unit back there when settings exist, then call refresh on every registered
 * Refreshable. The label arrays and the pixel/point switch are static, so every instance shares
 * them. Lengths and areas in a non-pixel unit are multiplied by that unit's unitScales entry;
 * resolutions and screen sizes are divided by it.
 */
package com.valvonex.bitmapview.client;

import com.valvonex.libndy.Messages;

import java.util.Enumeration;
import java.util.Vector;

public final class UnitConverter {
	public static final int UNIT_PIXELS = 0;

	public static final int UNIT_DEFAULT = 0;
	public static final int UNIT_MM = 1;
	public static final int UNIT_CM = 2;
	public static final int UNIT_INCH = 3;

	public static final int UNIT_INCH_ALT = 3;

	private static String[] pixelUnitNames = null;
	private static String[] pixelUnitNamesShort = null;
	private static String[] resolutionUnitNames = null;
	private static String[] screenUnitNames = null;
	private static String[] pointUnitNames = null;
	private static String[] pointUnitNamesShort = null;
	private static String[] areaUnitNames = null;

	/**
	 * Indexed by unit constant, with mm at 1.0 and inch at 1/25.4, e.g. 25.4 * 0.03937… ≈ 1.0;
	 * slot 0 is never read, because pixel paths take their factor from the caller.
	 */
	private static double[] unitScales ={0, 1.0, 0.1, 0.03937007874015748};
	// sync unitScales with unitDecimals

	private static int[] unitDecimals ={0,2,3,4};

	// decimal places used for resolution and screen size values
	private static int[] unitPrecisions ={UNIT_PIXELS,2,1,1};


	// when false, lengths are shown in points instead of pixels
	static private boolean pixelMode = true;

	/**
	 * -1 means not yet read, which makes the matching getter load the value from settings.
	 */
	private int unitIndex = -1;
	private int resolutionUnit = -1;
	private int screenUnit = -1;
	private UserSettings settings = null;

	/**
	 * Refreshed in insertion order; a duplicate entry is refreshed once per copy, and
	 * removeElement drops only the first match.
	 */
	private Vector listeners = new Vector();

	/**
	 * Returns its argument so a caller can register and keep the reference in one expression.
	 */
	public final Refreshable addListener(Refreshable refObj){
		listeners.addElement(refObj);
		return refObj;
	}

	public final void removeListener(Refreshable refObj){
		listeners.removeElement(refObj);
	}

	public final void clearListeners(){
		listeners.clear();
	}

	/**
	 * Settings is null and no listener exists yet, so nothing is stored or notified; a unitId of 0
	 * sets only unitIndex, since the other two setters ignore UNIT_DEFAULT.
	 */
	private UnitConverter(int unitId){
		setUnitIndex(unitId);
		setResolutionUnit(unitId);
		setScreenUnit(unitId);
	}

	public UnitConverter(UserSettings aSettings){
		settings = aSettings;
	}

	/**
	 * Static, so it affects labels and pixel formatting for every instance, and no listener is
	 * told.
	 */
	public static void setPixelMode(boolean inPixelMode){
		pixelMode = inPixelMode;
	}

	/**
	 * Each array is built from Messages on first request and then cached. Only index 0 depends on
	 * pixelMode and only index 3 on longLabels.
	 */
	public static String[] getUnitLabels(boolean longLabels){
		if(pixelMode){
			if(longLabels){
				if(pixelUnitNames == null){
					pixelUnitNames = new String[]{Messages.getString("UnitPixels"),Messages.getString("Unitmm"),Messages.getString("Unitcm"),Messages.getString("UnitInch")};
				}
				return pixelUnitNames;
			}
			else {
				if(pixelUnitNamesShort == null){
					pixelUnitNamesShort = new String[]{Messages.getString("UnitPixels"),Messages.getString("Unitmm"),Messages.getString("Unitcm"),Messages.getString("UnitInchShort")};
				}
				return pixelUnitNamesShort;
			}
		}
		else {
			if(longLabels){
				if(pointUnitNames == null){
					pointUnitNames = new String[]{Messages.getString("UnitPoint"),Messages.getString("Unitmm"),Messages.getString("Unitcm"),Messages.getString("UnitInch")};
				}
				return pointUnitNames;
			}
			else {
				if(pointUnitNamesShort == null){
					pointUnitNamesShort = new String[]{Messages.getString("UnitPoint"),Messages.getString("Unitmm"),Messages.getString("Unitcm"),Messages.getString("UnitInchShort")};
				}
				return pointUnitNamesShort;
			}

		}
	}

	/**
	 * Holds three entries, for mm, cm and inch, so callers index it with unit - 1.
	 */
	public static String[] getResolutionUnitNames(){
		if(resolutionUnitNames == null){
			resolutionUnitNames = new String[]{Messages.getString("UnitResmm"), Messages.getString("UnitRescm"), Messages.getString("UnitResInch")};
		}
		return resolutionUnitNames;
	}

	private static String[] getScreenUnitNames(){
		if(screenUnitNames == null){
			screenUnitNames = new String[]{Messages.getString("UnitScreenmm"),Messages.getString("UnitScreencm"),Messages.getString("UnitScreenInch")};
		}
		return screenUnitNames;
	}

	private static String[] getAreaUnitNames(){
		if(areaUnitNames == null){
			areaUnitNames = new String[]{Messages.getString("UnitPixelsShort"),Messages.getString("Unitmm2"),Messages.getString("Unitcm2"),Messages.getString("UnitInch2Short")};
		}
		return areaUnitNames;
	}

	public final String getShortUnitName(){
		return getUnitLabels(false)[getUnitIndex()];
	}

	public final String getAreaUnitName(){
		return getAreaUnitNames()[getUnitIndex()];
	}

	/**
	 * getResolutionUnit is clamped to 1..3, so unit - 1 stays within the three names.
	 */
	public final String getResolutionUnitName(){
		return getResolutionUnitNames()[getResolutionUnit() - 1];
	}

	public final String getScreenUnitName(){
		return getScreenUnitNames()[getScreenUnit() - 1];
	}

	/**
	 * Any int is stored; an out-of-range value becomes UNIT_DEFAULT only when read through
	 * getUnitIndex, and that replacement is not saved.
	 */
	public final void setUnitIndex(int value){
		if(unitIndex == value){
			return;
		}
		unitIndex = value;
		if(settings != null){
			settings.setIntSetting(1, value);
		}
		notifyListeners();
	}

	/**
	 * Pixels are refused here, but values above 3 are kept until getResolutionUnit clamps them.
	 */
	public final void setResolutionUnit(int value){
		if(value == UNIT_DEFAULT ||	value == resolutionUnit){
			return;
		}
		resolutionUnit = value;
		if(settings != null){
			settings.setIntSetting(2, value);
		}

		notifyListeners();
	}

	public final void setScreenUnit(int value){
		if(value == UNIT_DEFAULT || value == screenUnit){
			return;
		}
		screenUnit = value;

		if(settings != null){
			settings.setIntSetting(10, value);
		}
		notifyListeners();
	}

	private void notifyListeners(){
		Refreshable refreshable;
		Enumeration e = listeners.elements();
		while (e.hasMoreElements()){
			refreshable = (Refreshable) e.nextElement();
			refreshable.refresh();
		}
	}

	/**
	 * Slot 1 defaults to UNIT_MM; a stored 7 reads back as 0.
	 */
	public final int getUnitIndex(){
		if(unitIndex == -1){
			unitIndex = settings.getIntSetting(1, UNIT_MM);
		}
		if(unitIndex < UNIT_DEFAULT || unitIndex > UNIT_INCH){
			unitIndex = UNIT_DEFAULT;
		}
		return unitIndex;
	}

	/**
	 * Valid range is 1..3 with mm as fallback, so both 0 and 7 read back as mm.
	 */
	public final int getResolutionUnit(){
		if(resolutionUnit == -1){
			resolutionUnit = settings.getIntSetting(2, UNIT_MM);
		}
		if(resolutionUnit < UNIT_MM || resolutionUnit > UNIT_INCH){
			// doesn't accept the pixels as units
			resolutionUnit = UNIT_MM;
		}
		return resolutionUnit;
	}

	private int getScreenUnit(){
		if(screenUnit == -1){
			screenUnit = settings.getIntSetting(10, UNIT_MM);
		}
		if(screenUnit < UNIT_MM || screenUnit > UNIT_INCH){
			screenUnit = UNIT_MM;
		}
		return screenUnit;
	}

	/**
	 * Pixel units have no fixed factor, so the caller's defaultScale is used.
	 */
	private double getScaleFactor(double defaultScale){
		int unitType;
		unitType = getUnitIndex();
		if(unitType == UNIT_PIXELS){
			return defaultScale;
		}
		else 
		{
			return unitScales[unitType];
		}
	}

	/**
	 * Rounds value to the given number of decimal places.
	 */
	public static double roundTo(double value, int decimals){
		// Example: roundTo(1.26, 1) gives Math.round(12.6) = 13, then 13 / 10 = 1.3; Math.round
		// saturates at the long range for huge products.
		long rounded = Math.round(value * Math.pow(10, decimals));
		return  rounded / Math.pow(10, decimals);
	}

	static String formatDecimals(double value, int decimals){
		String resultValue;
		resultValue = Double.toString(roundTo(value, decimals));
		// Double.toString always contains a point; zeros are appended until exactly decimals
		// digits follow it, so 1.5 at 3 becomes "1.500", while decimals 0 still leaves "2.0".
		int decimalPointPos = resultValue.indexOf('.');
		/*
		 * adjust length to decimalPointPos + decimals 
		*/
		while (resultValue.length() <= decimalPointPos + decimals){
			resultValue= resultValue+("0");
		}
		return resultValue;
	}

	static String formatWithSign(double value, int decimals){
		double  roundedValue;
		roundedValue = roundTo(value, decimals);
		String resultValue;

		resultValue = Double.toString(roundedValue);

		int decimalPointPos = resultValue.indexOf('.');
		while (resultValue.length() <= decimalPointPos + decimals){
			resultValue = resultValue+("0");
		}

		// A non-zero value that rounds to zero shows its direction: 0.004 at 2 places gives
		// ">0.00", and -0.004 gives "<0.00", since 0 / 100.0 prints as "0.0".
		if (roundedValue == 0){
			if (value < 0){
				resultValue= "<"+resultValue;
			}
			else if (value > 0){
				resultValue= ">"+resultValue;
			}
		}
		return resultValue;
	}

	private double toUnitLength(double val){
		return val * getScaleFactor(0.0);
	}

	private double toUnitArea(double val){
		// The factor is squared: 100 mm² in cm gives 100 * 0.1 * 0.1 = 1.0.
		return val * getScaleFactor(0.0) * getScaleFactor(0.0);
	}

	private double toUnitRounded(double val, int unit){
		// Uses the given unit rather than the stored one: 12.3456 mm as cm gives 1.23456, then
		// 1.235 at three places.
		return roundTo(val * unitScales[unit], unitDecimals[unit]);
	}

	private double toUnitAreaRounded(double val){
		val = toUnitArea(val);
		return roundTo(val, unitDecimals[getUnitIndex()]);
	}

	/**
	 * Pixel units use screenScale, or the fixed factor when pixelMode is off.
	 */
	private double scaleToPixels(double val, double screenScale){
		if(getUnitIndex() == UNIT_PIXELS){
			if(!pixelMode){
				screenScale = 2.834645669291339;
			}
			return val * screenScale;
		}
		else {
			return toUnitLength(val);
		}
	}

	public final String formatLength(double val, double screenScale, boolean roundToQuarterFractions){
		return formatForUnit(val,screenScale, roundToQuarterFractions, getUnitIndex());
	}

	public final String formatForUnit(double pixelScale, double screenScale,
			boolean roundToQuarterFractions, int unit){
		// Units 1 and 2, and inches without a close fraction, go through toUnitRounded; a unit
		// outside 0..3 throws on the array index.
		switch(unit){
		case UNIT_PIXELS:
			if(!pixelMode) {
				screenScale = 2.834645669291339;
			}
			return Long.toString(Math.round(pixelScale * screenScale));
		case UNIT_INCH:
			int num, denum;
			if(roundToQuarterFractions){
				denum = 64;
				double d;
				// value in 64ths of an inch
				d = (double)pixelScale / 25.4 * 64;
				num = (int) Math.round(d);
				// A fraction is used only when the value lies within 0.01 of a whole 64th.
				if(Math.abs(num - d) <0.01){
					// Both parts are halved while the numerator is even. 31.75 gives 80/64, then
					// 5/4, so "1+1/4"; 12.7 gives "1/2"; 50.8 reaches 2/1 and returns "2". Java
					// division keeps the sign, so -80 gives "-1-1/4".
					while (denum != 1){
						if(num % 2 != 0){
							return ((num / denum) != 0) ? (num / denum) + ((num > 0) ? "+" : "") + num % denum + "/" + denum : Integer.toString(num)+ "/" + denum;
						}
						num /= 2;
						denum /= 2;
					}
					return Integer.toString(num);
				}
			}
			return Double.toString(toUnitRounded(pixelScale, unit));
		default:
			return Double.toString(toUnitRounded(pixelScale, unit));
		}
	}

	/**
	 * With pixelMode off, both screenScale and verticalScale become the fixed factor; other units
	 * round to unitDecimals, e.g. three places for cm.
	 */
	public final String formatArea(double width, double horizontalScale, double verticalScale, double screenScale){
		if(getUnitIndex() == UNIT_PIXELS){
			if(!pixelMode){
				screenScale = 2.834645669291339;
				verticalScale = 2.834645669291339;
			}
			return Long.toString(Math.round(width * horizontalScale * verticalScale * screenScale));
		}
		else {
			return Double.toString(toUnitAreaRounded(width * horizontalScale));
		}
	}

	/**
	 * Divides by the factor: 12 per mm in cm gives 12 / 0.1 = 120.0, rounded to unitPrecisions[2]
	 * = 1 place.
	 */
	public final String formatResolution(double res){
		int unit;
		double d;
		if (res == 0){
			return "-";
		}
		else {
			unit = getResolutionUnit();
			
			if(unit == UNIT_DEFAULT){
				d = 1;
			}
			else{
				d = res / unitScales[unit];
			}
			d = roundTo(d,unitPrecisions[unit]);
			return Double.toString(d);
		}
	}

	/**
	 * No zero check here: 5 in cm gives 50.0.
	 */
	public final String formatScreenSize(double width){
		int unit;
		double d;
		unit = getScreenUnit();

		if(unit == UNIT_DEFAULT){
			d = 1;
		}
		else {
			d = width / unitScales[unit];
		}
		d = roundTo(d, unitPrecisions[unit]);
		return Double.toString(d);
	}

	public final double parseResolution(String width){
		// Inverse of formatResolution: "120" in cm gives 12.0; non-numeric text throws
		// NumberFormatException.
		return Double.parseDouble(width) * unitScales[getResolutionUnit()];
	}

	public final double parseLength(String width, double units){
		// In pixel units units is the divisor, so 0 there yields Infinity or NaN.
		return Double.parseDouble(width) / getScaleFactor(units);
	}
}
