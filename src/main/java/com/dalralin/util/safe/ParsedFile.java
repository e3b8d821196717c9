/*
 * Parses an encrypted, digest-checked binary record into metadata, key/value entries and feature
 * pairs, rejecting any input that breaks the layout. The constructor loads two RSA public keys and
 * then parse walks the input with the shared offset and remaining cursor. That cursor is advanced
 * by checkMagic, readEntries and readFeatures, in a fixed order that mirrors the byte layout.
 * After a successful construction all fields are set, and unknown feature ids are kept as warnings
 * rather than errors. The static idOf and nameOf map type names to ids, and both, like toString,
 * change behaviour when RsaKeyUtil.altPathEnabled is set.
 */
package com.dalralin.util.safe;

import com.dalralin.backup.server.om.uuid.UUID;
import com.dalralin.util.CDP3Feature;
import com.dalralin.util.Util;
import com.dalralin.util.UtilException;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import javax.crypto.Cipher;

import org.apache.log4j.Logger;

public final class ParsedFile implements Activatable
{
	static Logger log = Logger.getLogger(ParsedFile.class.getName());
	/**
	 * Message fragments and type names, read by fixed index throughout the class; indices 0 to 37
	 * are filled by the static block.
	 */
	private static final String[] strings;

	/**
	 * Runs once at class load, assigning the three public key and prefix constants here even
	 * though they are declared further down, which Java allows for static finals.
	 */
	static
	{
		secondaryKeyResource = decode("");
		featureErrorPrefix = decode("");
		primaryKeyResource = decode("");

		String[] target = new String[38];
		target[0] = decode("");
		target[1] = decode("");
		target[2] = decode("");
		target[3] = decode("");
		target[4] = decode("");
		target[5] = decode("");
		target[6] = decode("");
		target[7] = decode("");
		target[8] = decode("");
		target[9] = decode("");
		target[10] = decode("");
		target[11] = decode("");
		target[12] = decode("");
		target[13] = decode("");
		target[14] = decode("");
		target[15] = decode("");
		target[16] = decode("");
		target[17] = decode("");
		target[18] = decode("");
		target[19] = decode("");
		target[20] = decode("");
		target[21] = decode("");
		target[22] = decode("");
		target[23] = decode("");
		target[24] = decode("");
		target[25] = decode("");
		target[26] = decode("");
		target[27] = decode("");
		target[28] = decode("");
		target[29] = decode("");
		target[30] = decode("");
		target[31] = decode("");
		target[32] = decode("");
		target[33] = decode("");
		target[34] = decode("");
		target[35] = decode("");
		target[36] = decode("");
		target[37] = decode("");
		strings = target;
	}

	// XOR-decodes an obfuscated string literal with a repeating five-character key
	private static String decode(String chunk)
	{
		char[] chars = chunk.toCharArray();
		final char[] xor = new char[] { '>', '^', 'L', '?', '^' };
		int i = 0, j = 0, len = chars.length;
		while(i < len)
		{
			// The switch only reproduces i % 5, so for example i = 7 selects key index 2.
			switch(i % 5)
			{
				case 0: j = 0; break;
				case 1: j = 1; break;
				case 2: j = 2; break;
				case 3: j = 3; break;
				case 4: j = 4; break;
			}
			// The target chars[i] is resolved before i++ runs on the right, so each character is
			// replaced in place at its own index.
			chars[i] = (char) (xor[j] ^ chars[i++]);
		}
		return new String(chars).intern();
	}

	public static final String primaryKeyResource;
	public static final String secondaryKeyResource;
	public static final String featureErrorPrefix;

	/**
	 * The same seven ids that idOf and nameOf translate to and from names; checkType accepts only
	 * these.
	 */
	public static final long[] VALID_TYPES = { 3974885627L, 3974885629L, 15873120L, 15873113L, 13L, 131L, 132L };
	public static final long[] VALID_ENTRY_IDS = KeyValue.KNOWN_IDS;
	public static final long[] VALID_FEATURE_IDS = CDP3Feature.VALID_FEATURES;

	private PublicKey primaryKey;
	private PublicKey secondaryKey;

	// Metadata
	private UUID uuid;
	private long recordCount;
	private long type;
	private long serial;
	private List<CDP3Feature> features;
	private List<KeyValue> entries;

	// Processing state
	private int offset;
	private int remaining;
	private byte[] payload;
	private List<String> warnings = new Vector<String>();

	/**
	 * Both keys must be loaded before parse, because decryption tries the primary key and then
	 * falls back to the secondary one.
	 */
	public ParsedFile(byte[] bytes, int offset, int length) throws CheckException, ActivationException
	{
		loadPrimaryKey();
		loadSecondaryKey();

		parse(bytes, offset, length);
	}

	/**
	 * Consumes one 32-bit marker; for example with remaining 10 it reads 4 bytes and leaves 6, and
	 * a differing value fails with the value read in the message.
	 */
	private void checkMagic(long magic) throws CheckException, UtilException
	{
		long remote = 0L;

		if(remaining < 4) throw new CheckException(strings[22]);

		remote = Util.readUnsigned32(payload, offset);
		offset += 4;
		remaining -= 4;

		if(remote != magic) throw new CheckException(strings[23] + remote + strings[1]);
	}

	private void checkRecordCount() throws CheckException
	{
		if(recordCount < 0) throw new CheckException(strings[6]);
	}

	private void checkSerial() throws CheckException
	{
		if(serial < 0) throw new CheckException(strings[37]);
	}

	private void checkType() throws CheckException
	{
		boolean found = false;
		for(int i = 0; i < VALID_TYPES.length; i++)
		{
			if(VALID_TYPES[i] == type)
			{
				found = true;
				break;
			}
		}

		// The error prefix here is featureErrorPrefix even though it reports the type.
		if(!found) throw new CheckException(featureErrorPrefix + type + strings[1]);
	}

	private void checkEntryId(long id) throws CheckException
	{
		boolean found = false;
		for(int i = 0; i < VALID_ENTRY_IDS.length; i++)
		{
			if(VALID_ENTRY_IDS[i] == id)
			{
				found = true;
				break;
			}
		}

		if(!found) throw new CheckException(strings[14] + id + strings[1]);
	}

	private void checkFeatureId(long id) throws CheckException
	{
		boolean found = false;
		for(int i = 0; i < VALID_FEATURE_IDS.length; i++)
		{
			if(VALID_FEATURE_IDS[i] == id)
			{
				found = true;
				break;
			}
		}

		// Unlike entry ids, an unknown feature id does not fail parsing; it is logged and
		// recorded, with the id in upper-case hex, so 255 appears as FF.
		if(!found) addWarning(strings[0] + Long.toHexString(id).toUpperCase() + strings[1]);
	}

	/**
	 * Reads marker 3974882815, a 16-bit entry count, then per entry a 32-bit id that must be
	 * known, a 16-bit byte size, and that many bytes decoded as text.
	 */
	private void readEntries() throws CheckException, UtilException
	{
		int count = 0, id;
		String value = null;
		long entryId = 0;
		int size = 0;

		checkMagic(3974882815L);

		if(remaining < 2) throw new CheckException(strings[4]);
		count = Util.readUnsigned16(payload, offset);
		offset += 2;
		remaining -= 2;

		entries = new Vector<KeyValue>(count);

		for(int i = 0; i < count; i++)
		{
			if(remaining < 4) throw new CheckException(strings[4]);
			entryId = Util.readUnsigned32(payload, offset);
			offset += 4;
			remaining -= 4;
			checkEntryId(entryId);

			if(remaining < 2) throw new CheckException(strings[4]);

			// The same 16-bit value serves as the size and as the number reported in the limit
			// error.
			size = id = Util.readUnsigned16(payload, offset);
			offset += 2;
			remaining -= 2;

			// Caps each entry value at 1024 bytes before any copy, so a large size fails here
			// rather than at the bounds check.
			if(id < 0 || id > 1024) throw new CheckException(strings[3] + id + strings[1]);

			if(remaining < size) throw new CheckException(strings[4]);

			byte[] buffer = new byte[size];
			System.arraycopy(payload, offset, buffer, 0, size);
			offset += size;
			remaining -= size;

			try
			{
				value = new String(buffer, strings[5]);
			}
			catch(UnsupportedEncodingException e)
			{
				throw new CheckException(strings[2], e);
			}

			KeyValue keyValue = new KeyValue(entryId, value);
			entries.add(keyValue);
		}
	}

	/**
	 * Reads marker 3974882817, a 16-bit count, and then that many pairs of 32-bit id and 32-bit
	 * value.
	 */
	private void readFeatures() throws CheckException, UtilException
	{
		int size = 0;
		long featureId = 0L;
		long featureValue = 0L;

		checkMagic(3974882817L);

		if(remaining < 2) throw new CheckException(strings[4]);
		size = Util.readUnsigned16(payload, offset);
		offset += 2;
		remaining -= 2;

		if(size < 0) throw new CheckException(strings[7]);

		features = new Vector<CDP3Feature>(size);

		for(int i = 0; i < size; i++)
		{
			if(remaining < 4) throw new CheckException(strings[4]);
			featureId = Util.readUnsigned32(payload, offset);
			offset += 4;
			remaining -= 4;

			checkFeatureId(featureId);

			if(remaining < 4) throw new CheckException(strings[4]);
			featureValue = Util.readUnsigned32(payload, offset);
			offset += 4;
			remaining -= 4;

			CDP3Feature feature = new CDP3Feature(featureId, featureValue);
			features.add(feature);
		}
	}

	protected long readLong(byte[] buffer, int offset) throws UtilException
	{
		return Util.readUnsigned32(payload, this.offset);
	}

	/**
	 * Clear header is a 32-bit tag 3974882809, a 32-bit version 65792 and a 16-bit length; that
	 * many following bytes are decrypted, and the plaintext holds marked fields, entries, features
	 * and a trailing 20-byte digest.
	 */
	private void parse(byte[] encoded, int initialOffset, int initialLength) throws CheckException, ActivationException
	{
		long tag, version, length, id;
		MessageDigest digest = null;
		Cipher cipher = null;
		byte[] digestFile = null;
		byte[] digestActual = null;

		offset = initialOffset;
		remaining = initialLength;

		try
		{
			// Check file tag
			if(remaining < 4) throw new CheckException(strings[31]);
			tag = Util.readUnsigned32(encoded, offset);
			offset += 4;
			remaining -= 4;

			if(tag != 3974882809L) throw new CheckException(strings[32] + tag + strings[1]);

			// Check file version
			if(remaining < 4) throw new CheckException(strings[31]);
			version = Util.readUnsigned32(encoded, offset);
			offset += 4;
			remaining -= 4;

			if(version != 65792) throw new CheckException(strings[26] + version + strings[1]);

			// Check payload length
			if(remaining < 2) throw new CheckException(strings[31]);
			length = Util.readUnsigned16(encoded, offset);
			offset += 2;
			remaining -= 2;

			// The length is compared with the bytes left after the header, so the cipher never
			// reads past initialLength.
			if(remaining < length) throw new CheckException(strings[30]);

			// Setup digest, cipher, and decrypt
			try
			{
				digest = MessageDigest.getInstance(strings[33]);
			}
			catch(GeneralSecurityException e)
			{
				throw new ActivationException(strings[36], e);
			}
			try
			{
				cipher = Cipher.getInstance(strings[27]);
				cipher.init(Cipher.DECRYPT_MODE, primaryKey);
				payload = cipher.doFinal(encoded, offset, (int) length);
			}
			catch(GeneralSecurityException e)
			{
				// Any security failure with the primary key, including cipher lookup, retries with
				// the secondary key; only when both fail does activation fail.
				try
				{
					cipher = Cipher.getInstance(strings[27]);
					cipher.init(Cipher.DECRYPT_MODE, secondaryKey);
					payload = cipher.doFinal(encoded, offset, (int) length);
				}
				catch(GeneralSecurityException f)
				{
					throw new ActivationException(strings[36], f);
				}
			}

			// From here the cursor covers the decrypted payload, which starts at offset 0.
			remaining = payload.length;
			offset = 0;

			checkMagic(3974882810L);

			if(remaining < 8) throw new CheckException(strings[29]);
			// This first 64-bit value becomes the second UUID argument; the one read after marker
			// 3974882811 becomes the first.
			id = Util.readUnsigned64(payload, offset);
			offset += 8;
			remaining -= 8;

			checkMagic(3974882811L);

			if(remaining < 8) throw new CheckException(strings[29]);
			uuid = new UUID(Util.readUnsigned64(payload, offset), id);
			offset += 8;
			remaining -= 8;

			checkMagic(3974882812L);

			if(remaining < 4) throw new CheckException(strings[29]);
			recordCount = Util.readUnsigned32(payload, offset);
			offset += 4;
			remaining -= 4;

			checkRecordCount();

			checkMagic(3974882813L);

			if(remaining < 4) throw new CheckException(strings[29]);
			type = Util.readUnsigned32(payload, offset);
			offset += 4;
			remaining -= 4;

			checkType();

			checkMagic(3974882814L);

			if(remaining < 4) throw new CheckException(strings[29]);
			serial = Util.readUnsigned32(payload, offset);
			offset += 4;
			remaining -= 4;

			checkSerial();

			readEntries();
			readFeatures();
		}
		catch(UtilException e)
		{
			// Low-level read failures from Util are reported as format errors rather than
			// activation errors.
			throw new CheckException(strings[36], e);
		}

		// The stored digest must be exactly the last 20 bytes: fewer left fails here, and any
		// bytes after it fail on the next check.
		if(remaining < 20) throw new CheckException(strings[28]);

		digestFile = new byte[20];
		System.arraycopy(payload, offset, digestFile, 0, 20);
		offset += 20;
		remaining -= 20;

		if(remaining != 0) throw new CheckException(strings[25] + remaining + strings[24]);

		// Hashes every payload byte before the stored digest, from 0 to offset - 20.
		digest.update(payload, 0, offset - 20);
		digestActual = digest.digest();

		// A digest mismatch is an ActivationException, not a CheckException, and the message
		// carries both values in hex.
		if(!Arrays.equals(digestFile, digestActual)) throw new ActivationException(strings[34] + Util.toHex(digestActual) + strings[35] + Util.toHex(digestFile) + strings[1]);
	}

	private void loadPrimaryKey() throws ActivationException
	{
		primaryKey = RsaKeyUtil.decodeX509PublicKey(primaryKeyResource);
	}

	private void loadSecondaryKey() throws ActivationException
	{
		secondaryKey = RsaKeyUtil.decodeX509PublicKey(secondaryKeyResource);
	}

	private void addWarning(String message)
	{
		addWarning(message, null);
	}

	private void addWarning(String message, Throwable cause)
	{
		log.warn(message, cause);
		warnings.add(message);
	}

	/**
	 * Returns -1 for an unknown name. With altPathEnabled the table is skipped, and the
	 * strings[16] name then yields 132 instead of 3974885627.
	 */
	public static long idOf(String name)
	{
		boolean altPath = RsaKeyUtil.altPathEnabled;
		boolean equals = name.equals(strings[16]);

		if(!altPath)
		{
			if(equals) return 3974885627L;
			if(name.equals(strings[19])) return 3974885629L;
			if(name.equals(strings[18])) return 15873120L;
			if(name.equals(strings[21])) return 15873113L;
			if(name.equals(strings[17])) return 13L;
			if(name.equals(strings[20])) return 131L;
			equals = name.equals(strings[15]);
		}

		if(equals) return 132L;

		return -1L;
	}

	/**
	 * Reverse of idOf: with altPathEnabled only id 3974885627 is named, and it gets the
	 * strings[15] name that normally belongs to 132.
	 */
	public static String nameOf(long id)
	{
		boolean altPath = RsaKeyUtil.altPathEnabled;
		boolean matches = id == 3974885627L;

		if(!altPath)
		{
			if(matches) return strings[16];
			if(id == 3974885629L) return strings[19];
			if(id == 15873113L) return strings[21];
			if(id == 15873120L) return strings[18];
			if(id == 13L) return strings[17];
			if(id == 131L) return strings[20];
			matches = id == 132L;
		}

		if(matches) return strings[15];

		// Unknown ids fall back to decimal text, so 42 gives "42".
		return new String(new Long(id).toString());
	}

	public static String toHex(long id)
	{
		return Long.toHexString(id);
	}

	/**
	 * Relies on the constructor having set every field; with altPathEnabled only the first entry
	 * and first feature are listed.
	 */
	@Override
	public String toString()
	{
		boolean altPath = RsaKeyUtil.altPathEnabled;

		StringBuffer buf = new StringBuffer();

		buf.append(strings[13] + uuid.toString() + "\n");
		buf.append(strings[9] + recordCount + "\n");
		buf.append(strings[11] + nameOf(type) + "\n");
		buf.append(strings[8] + toHex(serial) + "\n");
		buf.append(strings[12]);

		for(KeyValue entry : entries)
		{
			buf.append("\t" + entry + "\n");
			if(altPath) break;
		}

		// With altPathEnabled the feature heading is added only when there are no entries.
		if(!altPath || entries.isEmpty()) buf.append(strings[10]);
		for(CDP3Feature feature : features)
		{
			buf.append("\t" + feature + "\n");
			if(altPath) break;
		}

		return buf.toString();
	}

	/**
	 * These getters return the internal lists themselves, so changes by callers are seen by
	 * toString.
	 */
	public List<KeyValue> getEntries()
	{
		return entries;
	}

	public List<CDP3Feature> getFeatures()
	{
		return features;
	}

	public UUID getUuid()
	{
		return uuid;
	}

	public long getSerial()
	{
		return serial;
	}

	public long getType()
	{
		return type;
	}

	public long getRecordCount()
	{
		return recordCount;
	}

	/**
	 * Holds one message per unknown feature id met during parsing; it stays empty when every
	 * feature id was known.
	 */
	public List<String> getWarnings()
	{
		return warnings;
	}

	public static int count = 0;
}
