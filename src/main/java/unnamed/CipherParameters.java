/*
 * Holds one cipher configuration (algorithm, block mode, padding, block size, rounds, strength,
 * initialization vector and operation mode) plus an optional key description. A configuration is
 * built by parsing a comma-separated NAME=value string, then checked by calling the chosen cipher
 * class's verifyParameters through invokeCipherMethod. toString rebuilds the canonical string and
 * caches it. Serialization writes a flag byte, the key parameters when present, then the
 * length-prefixed configuration string, and reading repeats the parse and check in the same order.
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

public final class CipherParameters
    extends CipherConstants
    implements Externalizable
{
  /**
   * Parameter types of verifyParameters on the cipher classes; the argument arrays built below
   * must follow this order, configuration first and key second.
   */
  private static final Class[] VERIFY_TARGETS =
  new Class[]
  {
    CipherParameters.class,
    KeyParameters.class
  };

  private int algorithm;
  private int blockSize;
  private int blockMode;
  private int padding;
  private int operationMode;
  private int rounds;
  private int strength;
  private byte[] iv;

  /**
   * Fields shown in the string change only in parseConfig, which always runs right after
   * setDefaults has cleared this cache.
   */
  private String cachedString;
  private KeyParameters keyParameters;

 /**
  * Externalizable needs this public no-argument constructor; it leaves the defaults unvalidated,
  * with the algorithm UNSET.
  */
 public CipherParameters()
  {
    setDefaults();
  }

  /**
   * A configuration without ALG keeps the algorithm UNSET, so validate throws. 'ALG=AES' alone
   * yields AES with CBC and PKCS5 padding.
   */
  public CipherParameters(String _config)
     throws InvalidParameterException
  {
    setDefaults();
    this.parseConfig(_config);
    validate(this);
  }

  public final int getAlgorithm() { return this.algorithm; }

  public final int getBlockMode() { return this.blockMode; }

  public final int getBlockSize() { return this.blockSize; }

  public final int getOperationMode() { return this.operationMode; }

  public final int getRounds() { return this.rounds; }

  public final int getPadding() { return this.padding; }

  public final int getStrength() { return this.strength; }

  /**
   * Returns the stored array itself, not a copy.
   */
  public final byte[] getIv() { return this.iv; }
  
  /**
   * Checks the pair with the cipher class of the key's algorithm. Any failure, including a null
   * argument, becomes an InvalidParameterException and leaves the current key parameters
   * unchanged.
   */
  public final void setKeyParameters(KeyParameters _params)
      throws InvalidParameterException
  {
    try
    {
      invokeCipherMethod(_params.getAlgorithm()
                           , "verifyParameters"
                           , VERIFY_TARGETS
                           , new Object[] { this, _params });

      this.keyParameters = _params;
    }
    catch (Exception _e)
    {
      InvalidParameterException _ipe = new InvalidParameterException(_e.getMessage());
      _ipe.initCause(_e);
      throw _ipe;
    }
  }

  /**
   * Always writes ALG, BLM and PAD, and other parts only when set, e.g. defaults with AES give
   * 'ALG=AES,BLM=CBC,PAD=PKCS5PADDING'. The IV is Base64 without line breaks, so the string stays
   * on one line.
   */
  public final String toString()
  {
    // The lock makes the string get built once when several threads call this at the same time.
    synchronized(this)
    {
      if (this.cachedString == null)
      {
        StringBuffer _result = new StringBuffer();

        _result.append(ALG_NAME);
        _result.append('=');
        _result.append(nameForConstant(this.algorithm));

        _result.append(',');
        _result.append(BLOCK_MODE_NAME);
        _result.append('=');
        _result.append(nameForConstant(this.blockMode));

        _result.append(',');
        _result.append(PADDING_NAME);
        _result.append('=');
        _result.append(nameForConstant(this.padding));

        if (this.operationMode != 0)
        {
          _result.append(',');
          _result.append(OPERATION_MODE_NAME);
          _result.append('=');
          _result.append(nameForConstant(this.operationMode));
        }

        if (this.blockSize != 0)
        {
          _result.append(',');
          _result.append(BLOCK_SIZE_NAME);
          _result.append('=');
          _result.append(this.blockSize);
        }

        if (this.rounds != 0)
        {
          _result.append(',');
          _result.append(ROUNDS_NAME);
          _result.append('=');
          _result.append(this.rounds);
        }

        if (this.strength != 0)
        {
          _result.append(',');
          _result.append(STRENGTH_NAME);
          _result.append('=');
          _result.append(this.strength);
        }

        if (this.iv != null)
        {
          if (this.iv.length > 0)
          {
            _result.append(',');
            _result.append(IV_NAME);
            _result.append('=');
            _result.append(new String(Base64.encode(this.iv, false)));
          }
        }

        this.cachedString = _result.toString();
      }
    }

    return this.cachedString;
  }

  public final KeyParameters getKeyParameters()
  {
    return this.keyParameters;
  }

  public final void readExternal(ObjectInput _in)
      throws IOException
  {
    // The reset comes first because setDefaults also clears keyParameters, which the next step may
    // fill.
    this.setDefaults();

    // This is the flag byte from writeExternal: 1 means key parameters follow, 0 means none.
    if (_in.read() > 0)
    {
      // first read key parameters
      this.keyParameters = new KeyParameters();
      this.keyParameters.readExternal(_in);
    }

    // read config string
    byte[] _buf = new byte[4];
    _in.readFully(_buf, 0, _buf.length);

    // Rebuilds the big-endian 4-byte length; the masks stop negative bytes from sign-extending,
    // e.g. 00 00 01 2C gives 300.
    int _length =  (_buf[0] << 24) & 0xFF000000
                 | (_buf[1] << 16) & 0xFF0000
                 | (_buf[2] << 8) & 0xFF00
                 | _buf[3] & 0xFF;

    _buf = readConfig(_in, _length);
    try
    {
      // Parse and validation failures surface as IOException with the original as the cause, since
      // this method only declares IOException.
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
  
  public final void writeExternal(ObjectOutput _out)
      throws IOException
  {
    // first write keyParameters
    if (this.keyParameters != null)
    {
      _out.write(1);
      this.keyParameters.writeExternal(_out);
    }
    else
      _out.write(0);

    // then write config
    byte[] _buf = this.toString().getBytes();
    // The prefix is the byte count of the configuration string, most significant byte first, which
    // readExternal expects.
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
   * Reads exactly _length bytes in blocks of at most 1024, so a large declared length is not
   * allocated up front. A negative length or an early end of stream throws, and zero returns an
   * empty array.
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
   * Block mode and padding default to CBC and PKCS5 padding, every other number to UNSET, and the
   * IV to empty, which toString omits.
   */
  private final void setDefaults()
  {      
    this.algorithm = UNSET;
    this.blockMode = CBC;
    this.padding = PKCS5_PADDING;
    this.blockSize = UNSET;
    this.operationMode = UNSET;
    this.rounds = UNSET;
    this.strength = UNSET;
    this.iv = new byte[0];
    this.cachedString = null;
    this.keyParameters = null;
  }

  /**
   * Spaces are removed everywhere, then each comma-separated token is split at its first '=' only,
   * so '=' padding in an IV value stays part of the value; a later duplicate property overwrites
   * an earlier one.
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
        // _item names what is being parsed, so the catch blocks can report either the property
        // name or the failing value.
        _item = "cipher property";
        _entry = _t.nextToken().split("=", 2);
        if (_entry.length < 2)
          throw new InvalidParameterException("Invalid cipher property assignment '" + _entry[0] + "'.");

        // Names in the table that are not handled property ids, such as AES, KEY or VRF, reach the
        // default branch and are rejected.
        if (_entry[0] != null)
        switch(constantForName(_entry[0]))
        {
          case ALG_ID :
            _item = "cryptographic algorithm";
            this.algorithm = parseChecked(_entry[1], ALGORITHMS);
            break;

          case BLOCK_MODE_ID :
            _item = "cipher block mode";
            this.blockMode = parseChecked(_entry[1], BLOCK_MODES);
            // BLM=UNSET is accepted but mapped back to CBC; PAD=UNSET is mapped to PKCS5 padding
            // the same way below.
            if (this.blockMode == 0)
              this.blockMode = CBC;
            break;

          case BLOCK_SIZE_ID :
            _item = "block size";
            this.blockSize = Integer.parseInt(_entry[1]);
            break;

          case IV_ID :
            _item = "init vector";
            // Decoding throws IllegalArgumentException for characters outside the Base64 alphabet.
            this.iv = Base64.decode(_entry[1].getBytes());
            break;

          case PADDING_ID :
            _item = "cipher padding type";
            this.padding = parseChecked(_entry[1], PADDING_MODES);
            if (this.padding == 0)
              this.padding = PKCS5_PADDING;
            break;

          case ROUNDS_ID :
            _item = "cipher rounds";
            this.rounds = Integer.parseInt(_entry[1]);
            break;

          case STRENGTH_ID :
            _item = "cipher strength";
            this.strength = Integer.parseInt(_entry[1]);
            break;

          case OPERATION_MODE_ID :
            _item = "operation mode";
            this.operationMode = parseChecked(_entry[1], OPERATION_MODES);
            break;

          default :
            throw new InvalidParameterException("Unknown cipher property '" + _entry[0] + "'.");
        }
      }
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
  }

  /**
   * Checks the configuration alone by passing a null key description; an UNSET algorithm fails in
   * invokeCipherMethod before any cipher class is called.
   */
  private static final void validate(CipherParameters _cpm)
      throws InvalidParameterException
  {
    try
    {
      invokeCipherMethod(_cpm.getAlgorithm()
                           , "verifyParameters"
                           , VERIFY_TARGETS
                           , new Object[] { _cpm, (KeyParameters)null });
    }
    catch (Exception _e)
    {
      InvalidParameterException _ipe = new InvalidParameterException(_e.getMessage());
      _ipe.initCause(_e);
      throw _ipe;
    }
  }
}
