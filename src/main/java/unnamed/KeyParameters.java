/*
 * Describes a key: its algorithm, its strength in bits, the raw key bytes and a flag that marks
 * the key as unverified. An instance comes from an algorithm and strength, from raw key bytes, or
 * from a parsed comma-separated NAME=value string. Each constructor except the empty one ends by
 * passing the result to the chosen cipher class's verifyParameters through invokeCipherMethod.
 * Serialization writes a 4-byte length followed by the configuration string, and reading parses
 * and checks it the same way.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.security.InvalidParameterException;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

public final class KeyParameters
    extends CipherConstants
    implements Externalizable
{
  private static final Class[] VERIFY_TARGETS =
  new Class[]
  {
    CipherParameters.class,
    KeyParameters.class
  };

  private int algorithm;
  /**
   * Starts empty, so writeExternal omits KEY when no key bytes are set.
   */
  private byte[] key = new byte[0];
  private int strength;
  /**
   * Set from a VRF property; parseConfig keeps it only for DES and Blowfish keys.
   */
  private boolean unverified;

  /**
   * Externalizable needs this public no-argument constructor; the fields stay at zero, an empty
   * key and false until readExternal.
   */
  public KeyParameters()
  {
  }

  public KeyParameters(String _config)
      throws InvalidParameterException
  {
	this.parseConfig(_config);
	validate(this);
  }

  /**
   * A strength of 0 selects the algorithm's default: 64 for DES, 128 for Blowfish and 256 for AES.
   * Other algorithm codes keep 0 and then fail validate, because invokeCipherMethod has no class
   * for them.
   */
  public KeyParameters(int _algorithm, int _strength)
      throws InvalidParameterException
  {
    this.algorithm = _algorithm;
    this.key = new byte[0];
    this.strength = _strength;

    // set a known default strength when none is given
    if (_strength == 0)
    {
      switch (_algorithm)
      {
        case DES :
          this.strength = 64;
          break;

    	case BLOWFISH :
    	  this.strength = 128;
    	  break;

  		case AES :
  		  this.strength = 256;
  		  break;
      }
    }

    validate(this);
  }

  /**
   * Copies the key and derives the strength in bits, e.g. a 16-byte key gives 16 << 3 = 128; a
   * null key throws NullPointerException before validation.
   */
  public KeyParameters(int _algorithm, byte[] _key)
      throws InvalidParameterException
  {
 	this.algorithm = _algorithm;
	this.key = (byte[])_key.clone();
    this.strength = _key.length << 3;

	validate(this);
  }

  public final int getAlgorithm() { return this.algorithm; }

  public final int getStrength() { return this.strength; }

  /**
   * Returns the stored array itself, not a copy.
   */
  public final byte[] getKey() { return this.key; }

  public final boolean isUnverified() { return this.unverified; }

  /**
   * No reset runs first, so any value not named in the stream keeps whatever the instance already
   * held.
   */
  public final void readExternal(ObjectInput _in)
      throws IOException
  {
	// read config
	byte[] _buf = new byte[4];
	_in.readFully(_buf, 0, _buf.length);

	// Masked big-endian length, e.g. 00 00 00 1E gives 30.
	int _length =    (_buf[0] << 24) & 0xFF000000		
				   | (_buf[1] << 16) & 0xFF0000
				   | (_buf[2] << 8) & 0xFF00
				   | _buf[3] & 0xFF;

	_buf = readConfig(_in, _length);
    try
    {
      this.parseConfig(new String(_buf));
      validate(this);
	}
	catch (InvalidParameterException _ipe)
	{
      IOException _ioe = new IOException();
      _ioe.initCause(_ipe);
      throw _ioe;
	}
  }

  /**
   * Writes ALG and STR every time and KEY only for a non-empty key; the unverified flag is not
   * written.
   */
  public final void writeExternal(ObjectOutput _out)
      throws IOException
  {
    // write config
    StringBuffer _temp = new StringBuffer();

    _temp.append(ALG_NAME);
	_temp.append('=');
	_temp.append(nameForConstant(this.algorithm));

	_temp.append(',');
	_temp.append(STRENGTH_NAME);
	_temp.append('=');
	_temp.append(String.valueOf(this.strength));

    if (this.key != null)
    {
      if (this.key.length > 0)
      {
		_temp.append(',');
		_temp.append(KEY_NAME);
		_temp.append('=');
		// Key bytes are written as Base64 without line breaks, so they stay inside one
		// comma-separated value.
		_temp.append(new String(Base64.encode(this.key, false)));
	  }
    }

    byte[] _buf = _temp.toString().getBytes();
    byte[] _size = new byte[4];

    _size[0] = (byte)((_buf.length >>> 24) & 0xFF);
	_size[1] = (byte)((_buf.length >>> 16) & 0xFF);
	_size[2] = (byte)((_buf.length >>> 8) & 0xFF);
	_size[3] = (byte)(_buf.length & 0xFF);

	_out.write(_size);

	_out.write(_buf);
	_out.flush();
  }

  /**
   * Reads exactly _length bytes in blocks of at most 1024; a negative length or an early end of
   * stream throws.
   */
  private static byte[] readConfig(ObjectInput _in, int _length)
      throws IOException
  {
    if (_length < 0)
      throw new IOException("Invalid config length " + _length + ".");

    ByteArrayOutputStream _result = new ByteArrayOutputStream(Math.min(_length, 1024));
    byte[] _chunk = new byte[Math.min(_length, 1024)];
    int _remaining = _length;

    while (_remaining > 0)
    {
      int _n = _in.read(_chunk, 0, Math.min(_remaining, _chunk.length));
      if (_n < 0)
        throw new EOFException();
      _result.write(_chunk, 0, _n);
      _remaining -= _n;
    }

    return _result.toByteArray();
  }

  /**
   * Uses the same token format as CipherParameters. A token without '=' fails when _entry[1] is
   * read and is reported through the ArrayIndexOutOfBoundsException catch.
   */
  private final void parseConfig(String _config)
      throws InvalidParameterException
  {
	String _item = null;
    String[] _entry = null;
    StringTokenizer _t = new StringTokenizer(_config.replaceAll(" ", ""), ",", false);

    try
    {
      while (_t.hasMoreTokens())
      {
        _item = "cipher property";
        _entry = _t.nextToken().split("=", 2);

        if (_entry[0] != null)
		switch (constantForName(_entry[0]))
		{
		  case ALG_ID :
            _item = "cryptographic algorithm";
            this.algorithm = parseChecked(_entry[1], ALGORITHMS);
		    break;

		  case STRENGTH_ID :
		    _item = "cipher strength";
		    this.strength = Integer.parseInt(_entry[1]);
		    break;

		  case KEY_ID :
		    _item = "key";
		    this.key = Base64.decode(_entry[1].getBytes());

		    // Strength comes from the key only if no STR came earlier, so order matters:
		    // 'STR=256,KEY=...' keeps 256, while a STR after KEY overwrites the derived value.
		    if (this.strength == UNSET)
		      this.strength = key.length << 3;

		    break;

		  case VERIFY_ID :
			// new Boolean is true only for 'true' in any letter case, so any other value, such as
			// 'false' or 'yes', marks the key unverified.
			this.unverified = !new Boolean(_entry[1]);
		    break;

		  default :
		    throw new InvalidParameterException("Unknown cipher property '" + _entry[0] + "'.");
		}
      }

      // The flag survives only for DES and Blowfish; other algorithms clear it even when VRF was
      // given.
      if (this.algorithm != DES && this.algorithm != BLOWFISH)
        this.unverified = false;
    }
    catch (NoSuchElementException _nsee)
    {
      _nsee.printStackTrace();

      InvalidParameterException _ipe =
          new InvalidParameterException("Unknown/unsupported " + _item
                          + " '" + ("cipher property".equals(_item) ? _entry[0] : _entry[1]) + "'.");
      _ipe.initCause(_nsee);
      throw _ipe;
    }
    catch (NumberFormatException _nfe)
    {
      _nfe.printStackTrace();

      InvalidParameterException _ipe =
          new InvalidParameterException("Invalid cipher property assignment '"
                          + _item + "=" + _entry[0] + "'.");
      _ipe.initCause(_nfe);
      throw _ipe;
    }
    catch (ArrayIndexOutOfBoundsException _aioobe)
    {
      InvalidParameterException _ipe =
          new InvalidParameterException("Invalid cipher property assignment '"
                          + _entry[0] + "'.");
      _ipe.initCause(_aioobe);
      throw _ipe;
    }
  }
  
  /**
   * Checks the key alone by passing a null configuration; any failure, including an unknown
   * algorithm, becomes InvalidParameterException with the cause kept.
   */
  private static final void validate(KeyParameters _kp)
      throws InvalidParameterException
  {
    try
    {
      invokeCipherMethod(_kp.getAlgorithm()
                           , "verifyParameters"
                           , VERIFY_TARGETS
                           , new Object[] { (CipherParameters)null, _kp });
    }
    catch (Exception _e)
    {
      InvalidParameterException _ipe = new InvalidParameterException(_e.getMessage());
      _ipe.initCause(_e);
      throw _ipe;
    }
  }
}
