/*
 * Holds a symmetric session key and its initialisation vector, either freshly generated or
 * recovered from a blob encrypted with a public key. The layout is a 16-bit type, a 16-bit key
 * length, the key bytes, a 16-bit IV length, the IV bytes and a 20-byte digest of everything
 * before it. encode builds that layout and stores the digest in hash. encrypt wraps the layout
 * with a public key, and the private-key constructor unwraps, parses and checks it. Algorithm
 * names, and the labels used by toString, come from stringTable, which is filled by decode when
 * the class loads.
 */
package com.dalralin.util.safe;

import com.dalralin.util.Util;
import com.dalralin.util.UtilException;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import mazz.i18n.Logger;
import mazz.i18n.LoggerFactory;
import mazz.i18n.annotation.I18NMessage;

public class SessionKey
{
    private static final Logger logger = LoggerFactory.getLogger(SessionKey.class);
    /**
     * Only type 1 is accepted, by the generating constructor and after a successful parse alike.
     */
    private int type;
    private int keySizeBits;
    private int keySizeBytes;
    private int ivSize;
    /**
     * keyBytes is also the array behind secretKey, which is built directly from it.
     */
    private byte[]          keyBytes;
    private SecretKeySpec 	secretKey;
    private byte[]          iv;
    /**
     * Null after the generating constructor until encode runs; set from the trailing digest when a
     * key is parsed.
     */
    private byte[]          hash;

    @I18NMessage("Invalid encryption type specified.")
    public static final String invalidTypeMessage						= decode( "" );
    @I18NMessage("Invalid key size ({0}).")
    public static final String invalidKeySizeMessage					= decode( "" );
    @I18NMessage("Internal error generating new key.")
    public static final String keyGenErrorMessage						= decode( "" );
    @I18NMessage("Internal error decrypting session key.")
    public static final String decryptErrorMessage						= decode( "" );
    @I18NMessage("{0} bytes found after decrypting key msg.")
    public static final String trailingBytesMessage						= decode( "" );
    @I18NMessage("Error reading session key, corrupt.")
    public static final String corruptSessionKeyMessage 				= decode( "" );
    @I18NMessage("({0}) type found in key msg.")
    public static final String typeFoundMessage							= decode( "" );
    @I18NMessage("({0}) keySizeBytes found in key msg.")
    public static final String keySizeBytesFoundMessage					= decode( "" );
    @I18NMessage("({0}) ivSize found in key msg.")
    public static final String ivSizeFoundMessage 						= decode( "" );
    @I18NMessage("Found ({0}) bytes of extra data in session key.")
    public static final String extraDataMessage 						= decode( "" );
    @I18NMessage("Internal error reading session key.")
    public static final String sessionKeyReadErrorMessage 				= decode( "" );
    @I18NMessage("Found SHA-1 hash ({0}) and expected ({1}).")
    public static final String hashMismatchMessage						= decode( "" );
    @I18NMessage("Unsupported or invalid encryption type found in session key.")
    public static final String unsupportedTypeMessage					= decode( "" );
    @I18NMessage("Internal error encrypting session key.")
    public static final String encryptErrorMessage						= decode( "" );
    @I18NMessage("Internal error writing session key.")
    public static final String writeErrorMessage						= decode( "" );

    public static int counter;

    /**
     * Slots 0 to 3 name the key algorithm, the random generator, the digest and the cipher; slots
     * 4 to 10 are the labels toString places between fields.
     */
    private static final String[] stringTable = new String[] {
            decode( "" ), decode( "" ), decode( "" ), decode( "" ),
            decode( "" ), decode( "" ), decode( "" ), decode( "" ),
            decode( "" ), decode( "" ), decode( "" )
    };

    /**
     * Only type 1 with a 64-bit key passes, giving an 8-byte key and an 8-byte IV, both filled
     * from one SecureRandom.
     */
    public SessionKey( int type, int keyBits ) throws ActivationException
    {
        if( type != 1 )
        {
            throw new ActivationException( invalidTypeMessage );
        }

        this.type = type;

        // The type is stored before this check, but a failure throws, so no half-built object
        // escapes.
        if( keyBits != 64 )
        {
            throw new ActivationException( invalidKeySizeMessage, Integer.valueOf(keyBits) );
        }

        this.keySizeBits = keyBits;
        this.keySizeBytes = this.keySizeBits / 8;
        this.iv = new byte[8];
        this.ivSize = this.iv.length;
        this.keyBytes = new byte[this.keySizeBytes];

        SecureRandom srand;

        try
        {
            srand = SecureRandom.getInstance( stringTable[1] );
        }
        catch( NoSuchAlgorithmException e )
        {
            throw new ActivationException( e, keyGenErrorMessage );
        }

        srand.nextBytes( this.iv );
        srand.nextBytes( this.keyBytes );

        // The digest is left unset here; getHash or encrypt computes it later through encode.
        this.secretKey = new SecretKeySpec( this.keyBytes, stringTable[0] );
        this.hash = null;
    }

    /**
     * Decrypts len bytes of ekey from off with the private key, then walks the plaintext field by
     * field. ix is the read offset and size is the count left, and each field is checked against
     * size before it is read.
     */
    public SessionKey( PrivateKey key, byte[] ekey, int off, int len ) throws ActivationException
    {
        MessageDigest md;

        try
        {
            md = MessageDigest.getInstance( stringTable[2] );
        }
        catch( GeneralSecurityException e )
        {
            throw new ActivationException( e, decryptErrorMessage );
        }

        byte[] buf;

        try
        {
            Cipher cipher = Cipher.getInstance( stringTable[3] );
            cipher.init( Cipher.DECRYPT_MODE, key );
            // With an 8-byte key and an 8-byte IV the plaintext is 2+2+8+2+8+20 = 42 bytes.
            buf = cipher.doFinal( ekey, off, len );
        }
        catch( GeneralSecurityException e )
        {
            throw new ActivationException( e, decryptErrorMessage );
        }

        int ix = 0;
        byte[] md2;

        try
        {
            int size = buf.length;

            if( logger.isDebugEnabled() )
            {
                // This logs the whole plaintext length at this point, not a count of leftover
                // bytes.
                logger.debug( trailingBytesMessage, new Object[] { Integer.valueOf (size ) } );
            }

            if( size < 2 )
            {
                throw new ActivationException( corruptSessionKeyMessage );
            }

            this.type = Util.readUnsigned16( buf, ix );
            ix += 2;
            size -= 2;

            if( logger.isDebugEnabled() )
            {
                logger.debug( typeFoundMessage, new Object[] { Integer.valueOf (type ) } );
            }

            if( size < 2 )
            {
                throw new ActivationException( corruptSessionKeyMessage );
            }

            this.keySizeBytes = Util.readUnsigned16( buf, ix );
            ix += 2;
            size -= 2;

            if( logger.isDebugEnabled() )
            {
                logger.debug( keySizeBytesFoundMessage, new Object[] { Integer.valueOf( keySizeBytes ) } );
            }

            // The lengths come from the decrypted data itself, so each one is checked against the
            // bytes left before any copy.
            if( size < keySizeBytes )
            {
                throw new ActivationException( corruptSessionKeyMessage );
            }

            this.keyBytes = new byte[this.keySizeBytes];
            System.arraycopy( buf, ix, this.keyBytes, 0, this.keySizeBytes );
            ix += this.keySizeBytes;
            size -= this.keySizeBytes;

            if( size < 2 )
            {
                throw new ActivationException( corruptSessionKeyMessage );
            }

            this.ivSize = Util.readUnsigned16( buf, ix );
            ix += 2;
            size -= 2;

            if( logger.isDebugEnabled() )
            {
                logger.debug( ivSizeFoundMessage, new Object[] { Integer.valueOf( ivSize ) } );
            }

            if( size < ivSize )
            {
                throw new ActivationException( corruptSessionKeyMessage );
            }

            this.iv = new byte[this.ivSize];
            System.arraycopy( buf, ix, this.iv, 0, this.ivSize );
            ix += this.ivSize;
            size -= this.ivSize;

            if( size < 20 )
            {
                throw new ActivationException( corruptSessionKeyMessage );
            }

            md2 = new byte[20];
            System.arraycopy( buf, ix, md2, 0, 20 );
            ix += 20;
            size -= 20;

            // The blob must end exactly at the digest; leftover bytes are reported by count rather
            // than ignored.
            if( size != 0 )
            {
                throw new ActivationException( extraDataMessage, Integer.valueOf( size ) );
            }
        }
        catch( UtilException e )
        {
            throw new ActivationException( e, sessionKeyReadErrorMessage );
        }

        // The trailing 20 bytes are the digest of everything before them
        md.update( buf, 0, ix - 20 );
        byte[] md1 = md.digest();
        boolean flag = Arrays.equals( md2, md1 );

        if( !flag )
        {
            throw new ActivationException( hashMismatchMessage, Util.toHex( md1 ), Util.toHex( md2 ) );
        }

        // The type is checked only after the digest matches, so a corrupted blob reports a digest
        // mismatch first.
        if( type != 1 )
        {
            throw new ActivationException( unsupportedTypeMessage );
        }

        this.keySizeBits = this.keySizeBytes * 8;
        this.secretKey = new SecretKeySpec( this.keyBytes, stringTable[0] );
        this.hash = new byte[20];
        // hash gets its own copy of the trailer read from the blob.
        System.arraycopy( md2, 0, this.hash, 0, 20 );
    }

    /**
     * The cipher is set up before encode runs, so a bad public key fails without encode replacing
     * hash.
     */
    public byte[] encrypt( PublicKey pubKey ) throws ActivationException
    {
        Cipher cipher;

        try
        {
            cipher = Cipher.getInstance( stringTable[3] );
            cipher.init( Cipher.ENCRYPT_MODE, pubKey );
        }
        catch( GeneralSecurityException e )
        {
            throw new ActivationException( e, encryptErrorMessage );
        }

        byte[] buf = encode();

        try
        {
            // The whole layout goes through one doFinal call, so the cipher and key must accept a
            // block of encodedLength bytes.
            return cipher.doFinal( buf );
        }
        catch( GeneralSecurityException e )
        {
            throw new ActivationException( e, encryptErrorMessage );
        }

    }

    /**
     * Writes the header, key and IV, digests those bytes, and stores the digest in hash as a side
     * effect. It then appends the first 20 digest bytes, so the digest must be at least 20 bytes
     * long for the copy to fit.
     */
    private byte[] encode() throws ActivationException
    {
        MessageDigest md;

        try
        {
            md = MessageDigest.getInstance( stringTable[2] );
        }
        catch( GeneralSecurityException e )
        {
            throw new ActivationException( e, encryptErrorMessage );
        }

        // The buffer is sized from the current fields, so keySizeBytes and ivSize must match the
        // lengths of keyBytes and iv or a copy below throws.
        byte[] buf = new byte[encodedLength()];
        int ix = 0;

        try
        {
            Util.writeUnsigned16( buf, ix, this.type );
            ix += 2;

            Util.writeUnsigned16( buf, ix, this.keySizeBytes );
            ix += 2;

            System.arraycopy( this.keyBytes, 0, buf, ix, this.keySizeBytes );
            ix += this.keySizeBytes;

            Util.writeUnsigned16( buf, ix, this.ivSize );
            ix += 2;

            System.arraycopy( this.iv, 0, buf, ix, this.ivSize );
            ix += this.ivSize;
        }
        catch( UtilException e )
        {
            throw new ActivationException( e, writeErrorMessage );
        }

        // Only the bytes written so far are digested; the 20-byte trailer is excluded, which
        // mirrors the check in the parsing constructor.
        md.update( buf, 0, ix );
        this.hash = md.digest();
        System.arraycopy( this.hash, 0, buf, ix, 20 );

        return buf;
    }

    /**
     * Encodes on first use when hash is unset, and returns the stored array itself rather than a
     * copy.
     */
    public byte[] getHash() throws ActivationException
    {
        if( this.hash == null )
        {
            encode();
        }

        return this.hash;
    }

    private int encodedLength()
    {
        // The 4 covers the type and key-length fields and the 2 covers the IV-length field; for
        // 8-byte key and IV the sum is 42.
        return 4 + this.keySizeBytes + 2 + this.ivSize + 20;
    }

    public int getIvSize()
    {
        return this.ivSize;
    }

    public SecretKeySpec getSecretKey()
    {
        return this.secretKey;
    }

    public int getKeySizeBits()
    {
        return this.keySizeBits;
    }

    public int getKeySizeBytes()
    {
        return this.keySizeBytes;
    }

    public int getType()
    {
        return this.type;
    }

    /**
     * Returns the internal array, so changing it also changes what encode writes.
     */
    public byte[] getKeyBytes()
    {
        return this.keyBytes;
    }

    public byte[] getIv()
    {
        return this.iv;
    }

    /**
     * The output includes the raw key and IV as hex.
     */
    @Override
    public String toString()
    {
        return stringTable[10] + stringTable[8] + this.type +
                stringTable[7] + this.keySizeBits +
                stringTable[9] + this.keySizeBytes +
                stringTable[6] + Util.toHex( this.keyBytes ) +
                stringTable[5] + this.ivSize +
                stringTable[4] + Util.toHex( this.iv );
    }

    /**
     * Compares every field except hash, so a generated key and its parsed copy match even if only
     * one has a digest stored. key must not be null, since its fields are read directly.
     */
    public boolean sameAs( SessionKey key )
    {
        if( this.type != key.type )
        {
            return false;
        }

        if( this.keySizeBits != key.keySizeBits )
        {
            return false;
        }

        if( this.ivSize != key.ivSize )
        {
            return false;
        }

        boolean flagEqual = Arrays.equals( this.iv, key.iv );

        if( !flagEqual )
        {
            return false;
        }

        flagEqual = Arrays.equals( this.keyBytes, key.keyBytes );

        if( !flagEqual )
        {
            return false;
        }

        // Checked after the raw byte comparison, this also covers the key algorithm name held in
        // the spec.
        flagEqual = this.secretKey.equals( key.secretKey );

        if( !flagEqual )
        {
            return false;
        }

        return true;
    }

    // Unmasks a stored string constant by XOR-ing each character with a repeating five-value pattern
    private static String decode( String s )
    {
        // Because XOR undoes itself, running the same function over its output gives back the
        // input.
        char[] ca = s.toCharArray();

        for( int i2 = 0; i2 < ca.length; i2++ )
        {
            char c = ca[i2];
            int key;

            // The pattern restarts every five characters; for example, index 7 gives 7 % 5 = 2 and
            // uses 0x76.
            switch( i2 % 5 )
            {
                case 0:
                {
                    key = 0x5E;
                    break;
                }

                case 1:
                {
                    key = 0x11;
                    break;
                }

                case 2:
                {
                    key = 0x76;
                    break;
                }

                case 3:
                {
                    key = 0x52;
                    break;
                }

                default:
                {
                    key = 0x71;
                    break;
                }

            }

            ca[i2] = (char) (c ^ key);
        }

        // Interning makes equal decoded strings share one instance.
        return new String( ca ).intern();
    }
}
