/*
 * Holds a license feature as a numeric id and a long value, and offers static helpers that map ids
 * to names and back, classify ids and format values. Boolean features treat any value above zero
 * as true; other features print their number, or unlimited for UNLIMITED. Instance methods
 * delegate to the static helpers with the stored id and value.
 */
package com.dalralin.util;

import com.dalralin.util.safe.Activatable;

import java.io.Serializable;

/**
 * A license feature id paired with its value.
 */
public class CDP3Feature implements Activatable, Serializable 
{

	private static final long serialVersionUID = 1L;
	
	/**
	 * Value 0xffffffff, the largest unsigned 32-bit number; isUnlimited matches it exactly and
	 * valueToString shows it as unlimited for non-boolean features.
	 */
	public static final long UNLIMITED = 0xffffffffL;

	/** The ids of the known features, as featureToLong gives them. */
	public static final long[] VALID_FEATURES = { 3974883046L, 3974883047L, 3974883048L, 3974883049L,
		3974883050L, 3974883051L, 3974883052L, 3974883053L, 3974883054L, 3974883055L, 3974883056L,
		3974883057L, 3974883058L };

	/**
	 * Neither field is checked against VALID_FEATURES, so an instance can hold an unlisted id,
	 * which formats as unknown.
	 */
	protected long feature;
	protected long value;
	
	public CDP3Feature(final long feature, final long value){
		this.feature = feature;
		this.value = value;
	}

	
	public long getFeature()
	{
		return feature;
	}
	
	public void setFeature(final long feature)
	{
		this.feature = feature;
	}
	
	public long getValue()
	{
		return value;
	}
	
	public void setValue(final long value)
	{
		this.value = value;
	}

	public boolean getValueAsBoolean()
	{
		return booleanValue(this);
	}
	
	public String getValueAsString()
	{
		return valueToString(feature, value);
	}

	/**
	 * Produces name, colon, value; for example an unlisted id with value 7 gives "unknown: 7".
	 */
	@Override
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append(featureToString(feature));
		sb.append(": ");
		sb.append(valueToString(feature, value));
		
		return sb.toString();
	}
	
	public String getFeatureAsString()
	{
		return featureToString(feature);
	}
	
	public boolean isUnlimited()
	{
		return value == UNLIMITED;
	}

	public boolean isBooleanFeature()
	{
		return isBooleanFeature(feature);
	}

	public boolean isMeteredBillingCompatible()
	{
		return isMeteredBillingCompatible(this.feature);
	}

	// ========================
	// ===== Static Methods ===
	// ========================
	
	public static long featureToLong(final String feature)
	{
		
		// Names must match exactly, case included; an unlisted name returns -1 and a null name
		// throws NullPointerException.
		if( feature.equals("Linux Agents") ) return 3974883046L;
		if( feature.equals("Linux Control Panel Agents") ) return 3974883047L;
		if( feature.equals("CDP3 Generic Agents") ) return 3974883057L;
		if( feature.equals("Metered Billing") ) return 3974883048L;
		if( feature.equals("CDP for Control Panels Add-on") ) return 3974883049L;
		if( feature.equals("CDP for MySQL Add-ons") ) return 3974883050L;
		if( feature.equals("FTP") ) return 3974883051L;
		if( feature.equals("Disk Usage Limit") ) return 3974883052L;
		if( feature.equals("Windows Agents") ) return 3974883053L;
		if( feature.equals("Service Provider API Add-on") ) return 3974883054L;
		if( feature.equals("Archiving Add-ons") ) return 3974883055L;
		if( feature.equals("Pooled License") ) return 3974883056L;
		if( feature.equals("Free Trial") ) return 3974883058L;

		return -1;
		
	}

	public static String featureToString(final long feature)
	{
		// Reverse of featureToLong; any id not listed returns the text unknown.
		if( feature == 3974883046L ) return "Linux Agents";
		if( feature == 3974883047L ) return "Linux Control Panel Agents";
		if( feature == 3974883057L ) return "CDP3 Generic Agents";
		if( feature == 3974883048L ) return "Metered Billing";
		if( feature == 3974883049L ) return "CDP for Control Panels Add-on";
		if( feature == 3974883050L ) return "CDP for MySQL Add-ons";
		if( feature == 3974883051L ) return "FTP";
		if( feature == 3974883052L ) return "Disk Usage Limit";
		if( feature == 3974883053L ) return "Windows Agents";
		if( feature == 3974883054L ) return "Service Provider API Add-on";
		if( feature == 3974883055L ) return "Archiving Add-ons";
		if( feature == 3974883056L ) return "Pooled License";
		if( feature == 3974883057L ) return "CDP3 Generic Agents";
		if( feature == 3974883058L ) return "Free Trial";
		
		return "unknown";
	}
	
	/**
	 * Linear scan of VALID_FEATURES, which holds the same thirteen ids featureToLong can return.
	 */
	public static boolean isValidFeature(final long feature)
	{
		for( int i = 0; i < VALID_FEATURES.length; i++ ){
			if( feature == VALID_FEATURES[i] ) return true;
		}
		
		return false;
		
	}
	
	public static boolean isMeteredBillingCompatible(final long feature)
	{
		// Only the ids 3974883049 and 3974883051 qualify.
		return (feature == 3974883049L) || (feature == 3974883051L);
	}

	/**
	 * Six ids carry on/off values; for these valueToString prints true or false.
	 */
	public static boolean isBooleanFeature(final long feature)
	{
		return (feature == 3974883058L)
			|| (feature == 3974883048L)
			|| (feature == 3974883049L)
			|| (feature == 3974883051L)
			|| (feature == 3974883054L)
			|| (feature == 3974883056L)
		;
	}
	
	/**
	 * A null feature gives false rather than an error.
	 */
	public static boolean booleanValue(final CDP3Feature feature)
	{
		return feature != null && booleanValue(feature.getValue());
	}
	
	public static boolean booleanValue(final long value)
	{
		// Zero and negative values are false; UNLIMITED, being positive, is true.
		return value > 0;
	}
	
	public static long valueOf(final boolean b)
	{
		return b ? 1 : 0;
	}
	
	/**
	 * Boolean ids are checked first, so a boolean feature holding UNLIMITED prints true, not
	 * unlimited. Other ids print unlimited for 0xffffffff and the decimal value otherwise; for
	 * example 25 gives 25.
	 */
	public static String valueToString(final long feature, final long value)
	{
		if( isBooleanFeature(feature) ) return Boolean.toString(booleanValue(value));

		if( value == UNLIMITED ) return "unlimited";
		
		return Long.toString(value);

	}
	


}
