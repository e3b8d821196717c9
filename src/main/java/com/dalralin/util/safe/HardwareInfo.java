/*
 * Picks one MAC address to identify this machine, lists all of its MAC addresses, and checks
 * whether a given string contains one of them. getMacAddress works through a fixed chain of
 * lookups, from the local host's interface down to any interface with a hardware address, and
 * throws IOException when every lookup fails. The lookups share the filters isUsableInterface,
 * isVirtualInterface and startsWithPrefix, applied to java.net.NetworkInterface, and they all
 * produce MAC text through formatMac. The static initializer fills the message, the text table,
 * the logger and both exclusion lists before any method can run.
 */
package com.dalralin.util.safe;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import mazz.i18n.annotation.I18NMessage;

import org.apache.derby.iapi.services.io.ArrayUtil;
import org.apache.log4j.Logger;

public final class HardwareInfo {
	private static Logger log;

	@I18NMessage("Could not find any network interface with a MAC address")
	public final static String noMacAddressMessage;
	/**
	 * Leading-byte patterns that startsWithPrefix compares as unsigned values. A MAC that matches
	 * any of them makes isVirtualInterface true, which keeps that interface out of the physical
	 * lookups. An entry can be shorter than a MAC.
	 */
	public final static List<int[]> excludedPrefixes;
	/**
	 * Formatted MAC strings that getAllMacAddresses skips. The check is exact string equality, so
	 * each entry must have the form formatMac produces.
	 */
	public final static List<String> excludedMacAddresses;
	
	public static boolean enabled = false;

	/**
	 * Text fragments looked up by index. Most are used only in trace and debug output. Entry 0 is
	 * the per-byte format pattern in formatMac, and entry 15 is the text appended after each
	 * address in getAllMacAddresses.
	 */
	private static final String[] stringTable;

	static {
		noMacAddressMessage = decodeChars(prepareChars(""));

		String[] strings = new String[24];
		strings[0] = decodeChars(prepareChars(""));
		strings[1] = decodeChars(prepareChars(""));
		strings[2] = decodeChars(prepareChars(""));
		strings[3] = decodeChars(prepareChars(""));
		strings[4] = decodeChars(prepareChars(""));
		strings[5] = decodeChars(prepareChars(""));
		strings[6] = decodeChars(prepareChars(""));
		strings[7] = decodeChars(prepareChars(""));
		strings[8] = decodeChars(prepareChars(""));
		strings[9] = decodeChars(prepareChars(""));
		strings[10] = decodeChars(prepareChars(""));
		strings[11] = decodeChars(prepareChars(""));
		strings[12] = decodeChars(prepareChars(""));
		strings[13] = decodeChars(prepareChars(""));
		strings[14] = decodeChars(prepareChars(""));
		strings[15] = decodeChars(prepareChars(""));
		strings[16] = decodeChars(prepareChars(""));
		strings[17] = decodeChars(prepareChars(""));
		strings[18] = decodeChars(prepareChars(""));
		strings[19] = decodeChars(prepareChars(""));
		strings[20] = decodeChars(prepareChars(""));
		strings[21] = decodeChars(prepareChars(""));
		strings[22] = decodeChars(prepareChars(""));
		strings[23] = decodeChars(prepareChars(""));
		stringTable = strings;

		log = Logger.getLogger(HardwareInfo.class.getName());
		excludedPrefixes = new ArrayList<int[]>();
		excludedMacAddresses = new ArrayList<String>();

		// MAC address prefixes treated as virtual interfaces
		excludedPrefixes.add(new int[] { 0, 5, 105 });
		excludedPrefixes.add(new int[] { 0, 28, 20 });
		excludedPrefixes.add(new int[] { 0, 80, 86 });
		excludedPrefixes.add(new int[] { 0, 12, 41 });
		excludedPrefixes.add(new int[] { 0, 15, 75 });
		excludedPrefixes.add(new int[] { 0, 22, 62 });
		excludedPrefixes.add(new int[] { 0, 3, 255 });
		// This prefix has only two bytes, so it matches any MAC of two or more bytes that starts
		// with 2 and 0.
		excludedPrefixes.add(new int[] { 2, 0 });

		excludedMacAddresses.add(decodeChars(prepareChars("")));
	}

	/**
	 * Returns true only when both arrays are non-null, neither is empty, prefix is no longer than
	 * b, and every prefix position equals the matching byte of b. The checks run in that order,
	 * and result is reset to false before each nested check.
	 */
	public static boolean startsWithPrefix(byte[] b, int[] prefix) {
		boolean result=false;
		
		result|=((b != null)&&(prefix != null));
		if (result)
		{
			result = false;

			result|=(b.length!=0);
			if (result)
			{
				result = false;
				result|=((prefix.length!=0));
				if(result)
				{
					result=false;
					if (prefix.length <= b.length)
					{
						result=true;
						for (int i = 0; result&&(i < prefix.length); i++) {
							// Both sides are masked to 0..255 because Java bytes are signed. A MAC
							// byte 0xFF reads as -1, masks to 255, and so matches the 255 in the
							// prefix {0, 3, 255}.
							result&=((b[i] & 0xff) == (prefix[i] & 0xff));
						}
						if (result&&log.isTraceEnabled()) {
							log.trace(formatMac(b) + stringTable[6] + ArrayUtil.toString(prefix));
						}
					}
				}
			}
		} 
		return result;
	}

	/**
	 * False when the interface has no MAC. Otherwise tries each excluded prefix in list order and
	 * stops at the first match, so the result is true if any prefix matches.
	 */
	public static boolean isVirtualInterface(NetworkInterface ni) {
		boolean foundPrefix=false;
		
		foundPrefix=hasMacAddress(ni);
		if (foundPrefix) {
			foundPrefix=false;
			for (int[] prefix : excludedPrefixes) {
				byte[] macBinary = getMacBytes(ni);
				foundPrefix=startsWithPrefix(macBinary, prefix);
				if (foundPrefix) {
					if (foundPrefix&&log.isTraceEnabled()) {
						log.trace(stringTable[22] + getMacString(ni) + stringTable[23]);
					}
					foundPrefix=true;

					break;
				}
			}
		}

		return foundPrefix;
	}

	/**
	 * True only when the interface reports at least one bound address. A null list counts as none.
	 */
	public static boolean hasInterfaceAddresses(NetworkInterface ni) {
		boolean result=false;
		List<InterfaceAddress> addys = ni.getInterfaceAddresses();
		if ((addys != null)) {
			result=!addys.isEmpty();
		}
		
		return result;
	}

	/**
	 * Returns null for a null interface, for an empty hardware address, or when the lookup throws.
	 * If getHardwareAddress returns null, reading its length throws, the catch handles it, and the
	 * method also returns null. Callers therefore treat null as "no MAC".
	 */
	public static byte[] getMacBytes(NetworkInterface networkInterface) {
		if (networkInterface == null) {
			return (null);
		}

		try {
			byte[] hardwareAddress = networkInterface.getHardwareAddress();
			if (hardwareAddress.length > 0) {
				return (hardwareAddress);
			} else {
				return (null);
			}
		} catch (Exception e) {
			return (null);
		}
	}

	public static boolean hasMacAddress(NetworkInterface networkInterface) {
		return (getMacBytes(networkInterface) == null) ? false : true;
	}

	/**
	 * Formats each byte with the pattern in stringTable[0], in byte order. A null array gives an
	 * empty string, so getMacString never returns null.
	 */
	public static String formatMac(byte[] mac) {
		boolean result=false;
		result|=(mac != null);
		if (!result) {
			return ("");
		}

		StringBuffer macString = new StringBuffer();
		for (int i = 0; i < mac.length; i++) {
			if (i > 0) {
				macString.append("");
			}
			macString.append(String.format(stringTable[0], mac[i]));
		}

		return (macString.toString());
	}

	public static String getMacString(NetworkInterface networkInterface) {
		return (formatMac(getMacBytes(networkInterface)));
	}

	/**
	 * Any exception from the status query counts as down.
	 */
	public static boolean isUp(NetworkInterface ni) {
		boolean result=false;
		try {
			result|=ni.isUp();
		} catch (Exception e) {
			return (false);
		}
		
		return (result?true:false );
	}

	/**
	 * True only when the interface reports that it is not loopback. If the query throws, the
	 * result is false.
	 */
	public static boolean isNonLoopback(NetworkInterface ni) {
		boolean result=false;

		try {
			result|=ni.isLoopback();
		} catch (Exception e) {
			return (false);
		}
		
		return (result?false:true);
	}

	/**
	 * Applies four checks in order: the interface is non-null, it has a MAC, it is up, and it has
	 * bound addresses. The first failed check returns false. Trace messages show how far the
	 * interface got. Virtual prefixes are not checked here.
	 */
	public static boolean isUsableInterface(NetworkInterface networkInterface) {
		boolean result=false;
		
		result|=(log.isTraceEnabled());
		if(result)
		{
			log.trace(stringTable[11] + networkInterface);
		}

		if (networkInterface == null) {
			return (false);
		}

		result=log.isTraceEnabled();
		if(result)
		{
			log.trace(stringTable[10]);
		}

		result=hasMacAddress(networkInterface);
		if (!result) {
			return (false);
		}

		result=log.isTraceEnabled();
		if(result)
		{
			log.trace(stringTable[12] + getMacString(networkInterface));
		}

		result=isUp(networkInterface);
		if(!result)
		{
			return (false);
		}

		
		result=log.isTraceEnabled();
		if(result)
		{
			log.trace(stringTable[13]);
		}

		result=hasInterfaceAddresses(networkInterface);
		if(!result)
		{
			return (false);
		}

		if(log.isTraceEnabled())
		{
			log.trace(stringTable[9]);
		}
		
		return true;
	}

	/**
	 * A usable interface whose MAC matches none of the excluded prefixes.
	 */
	public static boolean isPhysicalInterface(NetworkInterface networkInterface) {
		boolean result=false;
		
		result=isUsableInterface(networkInterface);
		if (!result) {
			return (false);
		}

		result=(isVirtualInterface(networkInterface));
		if(result)
		{
			return (false);
		}

		if(log.isTraceEnabled())
		{
			log.trace(stringTable[4]);
		}

		return true;
	}

	/**
	 * Resolves the local host name to its interface and returns that interface's MAC only if it
	 * passes isPhysicalInterface. A failed name lookup or interface lookup leaves the value null
	 * and is otherwise ignored.
	 */
	private static String getLocalHostPhysicalMac() {
		boolean result=false;
		
		// returns the *physical* MAC if available
		String localMac = null;
		InetAddress localHost = null;
		try {
			localHost = java.net.InetAddress.getLocalHost();
		} catch (UnknownHostException e) {
		}

		if (localHost != null) {
			NetworkInterface ni = null;
			try {
				ni = NetworkInterface.getByInetAddress(localHost);
			} catch (Exception e) {
			}

			
			// If getByInetAddress failed, ni is null, and isUsableInterface returns false for it.
			result=isPhysicalInterface(ni);
			if(result)
			{
				localMac = getMacString(ni);
			}
		}
		
		if(log.isDebugEnabled())
		{
			if(localMac == null)
			{
				// This branch runs only when no MAC was found, so result here is false, or was
				// never set when the host lookup failed.
				log.debug(stringTable[5] + result + "");
			}
		}

		if(log.isDebugEnabled())
		{
			if(localMac != null)
			{
				log.debug(stringTable[5] + localMac + "");
			}
		}

		return localMac;
	}

	/**
	 * Walks the interfaces in the order the platform enumerates them and returns the MAC of the
	 * first physical one, or null when none qualifies.
	 */
	private static String getFirstPhysicalMac() throws IOException {
		boolean result=false;
		
		List<NetworkInterface> eths = Collections.list(NetworkInterface.getNetworkInterfaces());

		String macString = null;
		for (NetworkInterface eth : eths) {
			result=isPhysicalInterface(eth);
			
			if(log.isTraceEnabled())
			{
				if(eth != null)
				{
					log.debug(stringTable[21] + eth.getDisplayName() + stringTable[2] + result + "");
				}
			}

			if (result) {
				macString = getMacString(eth);
				break;
			}
		}

		if(log.isDebugEnabled())
		{
			if(macString == null)
			{
				log.debug(stringTable[20] + result + "");
			}
		}

		if(log.isDebugEnabled())
		{
			if(macString != null)
			{
				log.debug(stringTable[20] + macString + "");
			}
		}

		return (macString);
	}

	/**
	 * Like getFirstPhysicalMac, but accepts interfaces whose MAC matches an excluded prefix. It
	 * serves as the fallback when only virtual interfaces pass the usability checks.
	 */
	private static String getFirstUsableMac() throws IOException {
		boolean result=false;
		
		List<NetworkInterface> eths = Collections.list(NetworkInterface.getNetworkInterfaces());

		String macString = null;
		for (NetworkInterface eth : eths) {
			result=isUsableInterface(eth);

			if(log.isTraceEnabled())
			{
				if(eth != null)
				{
					log.debug(stringTable[1] + eth.getDisplayName() + stringTable[2] + result + "");
				}
			}

			if (result) {
				macString = getMacString(eth);
				break;
			}
		}

		if(log.isDebugEnabled())
		{
			if(macString == null)
			{
				log.debug(stringTable[3] + result + "");
			}
		}

		if(log.isDebugEnabled())
		{
			if(macString != null)
			{
				log.debug(stringTable[3] + macString + "");
			}
		}

		return (macString);
	}

	/**
	 * Returns the MAC of the local host's interface whether or not it is up, has addresses, or
	 * matches a virtual prefix. It is null only when the host, the interface or the MAC cannot be
	 * found.
	 */
	private static String getLocalHostMacIfPresent() {
		boolean result=false;
		
		String localMac = null;
		InetAddress localHost = null;
		try {
			localHost = java.net.InetAddress.getLocalHost();
		} catch (UnknownHostException e) {
		}

		if (localHost != null) {
			NetworkInterface ni = null;
			try {
				ni = NetworkInterface.getByInetAddress(localHost);
			} catch (Exception e) {
			}

			result=(ni != null);
			if (result) {
				
				result=hasMacAddress(ni);
				if (result) {
					localMac = getMacString(ni);
				}
			}
		}

		if(log.isDebugEnabled())
		{
			if(localMac == null)
			{
				log.debug(stringTable[19] + result + "");
			}
		}

		if(log.isDebugEnabled())
		{
			if(localMac != null)
			{
				log.debug(stringTable[19] + localMac + "");
			}
		}

		return localMac;
	}

	/**
	 * Returns the MAC of the first enumerated interface that has a MAC and is up. The address and
	 * prefix checks are skipped.
	 */
	private static String getFirstUpMac() throws IOException {
		boolean result=false;
		
		List<NetworkInterface> eths = Collections.list(NetworkInterface.getNetworkInterfaces());
		String macString = null;
		for (NetworkInterface eth : eths) {
			
			// isUp is called only when a MAC exists, so result is false for interfaces without a
			// MAC whatever their state.
			result=hasMacAddress(eth);
			if (result) {
				result=isUp(eth);
			}

			if(log.isTraceEnabled())
			{
				if(eth != null)
				{
					log.debug(stringTable[18] + eth.getDisplayName() + stringTable[2] + result + "");
				}
			}

			if (result) {
				macString = getMacString(eth);
				break;
			}
		}

		if(log.isDebugEnabled())
		{
			if(macString == null)
			{
				log.debug(stringTable[17] + result + "");
			}
		}

		if(log.isDebugEnabled())
		{
			if(macString != null)
			{
				log.debug(stringTable[17] + macString + "");
			}
		}

		return (macString);
	}

	/**
	 * The loosest check in the chain: the first enumerated interface with any non-empty hardware
	 * address.
	 */
	private static String getFirstMacWithAddress() throws IOException {
		boolean result=false;
		
		List<NetworkInterface> eths = Collections.list(NetworkInterface.getNetworkInterfaces());
		String macString = null;
		for (NetworkInterface e : eths) {
			
			result=(hasMacAddress(e));
			
			if(log.isTraceEnabled())
			{
				if(e != null)
				{
					log.debug(stringTable[8] + e.getDisplayName() + stringTable[2] + result + "");
				}
			}

			if (result) {
				macString = getMacString(e);
				break;
			}
		}

		if(log.isDebugEnabled())
		{
			if(macString == null)
			{
				log.debug(stringTable[7] + result + "");
			}
		}

		if(log.isDebugEnabled())
		{
			if(macString != null)
			{
				log.debug(stringTable[7] + macString + "");
			}
		}

		return macString;
	}

	/**
	 * Finds all possible MAC addresses, for those machines with multiple
	 * interfaces
	 * 
	 * @return String
	 * @throws IOException
	 */
	public static String getAllMacAddresses() throws IOException {
		// Appends each non-excluded MAC followed by stringTable[15]. For interfaces yielding A and
		// B the result is A+sep+B+sep, with a trailing separator. With no match the result is the
		// empty string, never null.
		String retval = "";
		boolean result=false;
		
		List<NetworkInterface> eths = Collections.list(NetworkInterface.getNetworkInterfaces());
		for (NetworkInterface ni : eths) {
			
			result=(ni != null);
			result&=(hasMacAddress(ni));
			if (result) {
				
				result=(getMacString(ni)!=null);
				if (result) {
					
					result=(getMacString(ni).trim().length() > 0);
					if (result) {
						
						String lastAppendedMac = getMacString(ni);
						// The check uses the same formatted text that is appended, so an exclusion
						// entry applies only when it equals formatMac output exactly.
						result=(excludedMacAddresses.contains(lastAppendedMac));
						if(!result)
						{
							retval += lastAppendedMac + stringTable[15];
						}

						
					}
				}
			}
		}

		result=(log.isDebugEnabled());
		if(result)
		{
			
			result&=(retval!=null);
			if(result)
			{
				result&=(retval.length()>0);
				if(result)
				{
					log.debug(stringTable[16] + retval);
				}
			}
		}

		if(log.isDebugEnabled())
		{
			if(retval != null)
			{
				log.debug(stringTable[14]);
			}
		}

		return retval;
	}

	/**
	 * Returns the first non-null result of six lookups, from strictest to loosest: local host
	 * physical, first physical, first usable, local host with any MAC, first up, first with a MAC.
	 * Each later lookup runs only while result is still true, meaning nothing has been found yet.
	 */
	public static final String getMacAddress()
	throws IOException
	{
		boolean result=false;

		String retval=getLocalHostPhysicalMac();
		result=(retval==null);
				
		if(result)
		{
			retval=getFirstPhysicalMac();

			result=(retval==null);
		}

		if(result)
		{
			retval=getFirstUsableMac();
			result=(retval==null);
		}

		
		if(result)
		{
			retval=getLocalHostMacIfPresent();

			result=(retval==null);
		}

		if (result) 
		{
			retval=getFirstUpMac();

			result=(retval==null);
		}

		if (result) 
		{
			retval=getFirstMacWithAddress();

			result=(retval==null);
		}

		if(result)
		{
			// Reached only when all six lookups returned null.
			throw new IOException(noMacAddressMessage);
		}
		
		return retval;
	}

	/**
	 * Determines if the given machine id contains a MAC address of this machine
	 * 
	 * @param machineId
	 * @return boolean
	 * @throws IOException
	 */
	public static final boolean isLocalMacAddress(String machineId)
	throws IOException
	{
		boolean result=false;
		boolean foundMac=false;
		
		// A null or blank id returns false without enumerating any interfaces.
		result=(machineId != null) && (machineId.trim().length() != 0);
		if(result)
		{
			List<NetworkInterface> eths = Collections.list(NetworkInterface.getNetworkInterfaces());
			for (NetworkInterface ni : eths) {

				result=(ni != null);
				result&=hasMacAddress(ni);
				// The & operator does not short-circuit, so contains always runs. For an interface
				// without a MAC, getMacString gives "" and contains("") is true, but result stays
				// false from the earlier checks. Matching is by substring, so an id holding
				// several addresses, such as getAllMacAddresses output, matches if any one of them
				// belongs to this machine.
				result&=(machineId.contains(getMacString(ni)));

				if(result)
				{
					foundMac=true;
					break;
				}
			}
		}

		return foundMac;
	}

	/**
	 * Determines if the given hardware value contains a MAC address of this machine
	 * (see isLocalMacAddress)
	 * 
	 * @param hardware
	 * @return boolean, false if the interfaces can not be read
	 */
	public static boolean matches(String hardware)
	{
		try
		{
			// Any exception from reading the interfaces is turned into false.
			return isLocalMacAddress(hardware);
		}
		catch (Exception e)
		{
			return false;
		}
	}

	/**
	 * @return all MAC addresses of this machine (see getAllMacAddresses)
	 * @throws IOException
	 */
	public static String readConfiguration()
	throws IOException
	{
		return getAllMacAddresses();
	}

	/**
	 * @return the MAC address that identifies this machine (see getMacAddress)
	 * @throws IOException
	 */
	public static String getHardwareId()
	throws IOException
	{
		return getMacAddress();
	}

	public static void main(String[] args)
	throws IOException
	{
		System.out.println(getAllMacAddresses());
	}

	private static final char JP = 'j';
	private static final char EB = '!';
	private static final char WP = 'v';
	private static final char HT = '(';

	/**
	 * A one-character input has its first char XORed with 0xd. Longer inputs are returned as their
	 * char array, unchanged.
	 */
	private static char[] prepareChars(String str) {
		char[] chars = str.toCharArray();
		if (chars.length < 2) {
			chars[0] ^= 0xd;
		}
		return chars;
	}

	/**
	 * XORs each char with one of five keys picked by its index modulo 5: HT, WP, JP, EB, then 13,
	 * repeating. It changes the passed array in place and returns an interned String.
	 */
	private static String decodeChars(char[] chars) {
		for (int i = 0, max = chars.length; i < max; i++) {
			char c = chars[i];
			int k = 13;
			switch (i % 5) {
			case 0:
				k = HT;
				break;
			case 1:
				k = WP;
				break;
			case 2:
				k = JP;
				break;
			case 3:
				k = EB;
				break;
			case 4:
				k = 13;
				break;
			}
			chars[i] = (char) (c ^ k);
		}
		return (new String(chars).intern());
	}

}
