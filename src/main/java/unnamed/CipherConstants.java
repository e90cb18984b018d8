/*
 * Defines integer codes for the cipher operation, algorithm, block mode and padding, plus the ids
 * and short names of configuration properties. One table maps each upper-case name to its code and
 * is filled once in the static initializer. constantForName reads the table by key,
 * nameForConstant searches it by value, and parseChecked narrows a parsed code to an allowed set.
 * invokeCipherMethod picks a cipher class by algorithm code and calls a static method on it by
 * reflection, which the parameter classes use to have their settings checked.
 */
package unnamed;

import java.security.InvalidParameterException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.NoSuchElementException;

import prineto.security.crypto.AESCipher;
import prineto.security.crypto.BlowfishCipher;
import prineto.security.crypto.DESCipher;

public class CipherConstants
{
  /**
   * The value groups are kept apart (operations in the 200s, algorithms 300s, block modes 400s,
   * padding 500s, property ids 1–10, UNSET 0), so each code in the table belongs to exactly one
   * name and nameForConstant has a single answer.
   */
  public static final int ENCRYPT				= 200;
  public static final int DECRYPT				= 202;
  public static final int ENCRYPT_ALT			= ENCRYPT;

  public static final int DES					= 302;
  public static final int BLOWFISH				= 304;
  public static final int AES					= 306;
  public static final int AES_ALT				= AES;

  public static final int ECB					= 400;
  public static final int CBC					= 402;
  public static final int CBC_ALT				= CBC;

  public static final int PKCS5_PADDING			= 500;
  public static final int PKCS5_PADDING_ALT		= PKCS5_PADDING;

  public static final int UNSET					= 0;

  /**
   * Property ids: a parser converts a property name with constantForName and switches on the
   * resulting id.
   */
  public static final int ALG_ID				= 1;
  public static final int BLOCK_MODE_ID			= 2;
  public static final int BLOCK_SIZE_ID			= 3;
  public static final int IV_ID					= 4;
  public static final int PADDING_ID			= 5;
  public static final int ROUNDS_ID				= 6;
  public static final int STRENGTH_ID			= 7;
  public static final int OPERATION_MODE_ID		= 8;
  public static final int KEY_ID				= 9;
  public static final int VERIFY_ID				= 10;

  /**
   * Allowed-value sets for parseChecked; a set that contains UNSET lets a configuration name UNSET
   * explicitly.
   */
  public static final int[] OPERATION_MODES =
  new int[]
  {
    ENCRYPT, DECRYPT
  };

  public static final int[] ALGORITHMS =
  new int[]
  {
    DES, AES, BLOWFISH
  };

  public static final int[] BLOCK_MODES =
  new int[]
  {
    ECB, CBC, UNSET
  };

  public static final int[] PADDING_MODES =
  new int[]
  {
    PKCS5_PADDING, UNSET
  };

  /**
   * Property names as they appear in configuration strings; they are upper case because
   * constantForName upper-cases its input before the lookup.
   */
  public static final String ALG_NAME				= "ALG".intern();
  public static final String BLOCK_MODE_NAME		= "BLM".intern();
  public static final String BLOCK_SIZE_NAME		= "BLS".intern();
  public static final String IV_NAME				= "IVE".intern();
  public static final String PADDING_NAME			= "PAD".intern();
  public static final String ROUNDS_NAME			= "RDS".intern();
  public static final String STRENGTH_NAME			= "STR".intern();
  public static final String OPERATION_MODE_NAME	= "OPM".intern();
  public static final String KEY_NAME				= "KEY".intern();
  public static final String VERIFY_NAME			= "VRF".intern();

  /**
   * Name-to-code table shared by all lookups; it is written only in the static initializer below.
   */
  private static final Hashtable CONSTANTS_BY_NAME = new Hashtable();

  static
  {
    CONSTANTS_BY_NAME.put("UNSET", new Integer(UNSET));
    CONSTANTS_BY_NAME.put("AES", new Integer(AES));
    CONSTANTS_BY_NAME.put("DES", new Integer(DES));
    CONSTANTS_BY_NAME.put("BLOWFISH", new Integer(BLOWFISH));
    CONSTANTS_BY_NAME.put("ECB", new Integer(ECB));
    CONSTANTS_BY_NAME.put("CBC", new Integer(CBC));
    CONSTANTS_BY_NAME.put("PKCS5PADDING", new Integer(PKCS5_PADDING));
    CONSTANTS_BY_NAME.put("ENCRYPT", new Integer(ENCRYPT));
    CONSTANTS_BY_NAME.put("DECRYPT", new Integer(DECRYPT));

    CONSTANTS_BY_NAME.put(ALG_NAME, new Integer(ALG_ID));
    CONSTANTS_BY_NAME.put(BLOCK_MODE_NAME, new Integer(BLOCK_MODE_ID));
    CONSTANTS_BY_NAME.put(BLOCK_SIZE_NAME, new Integer(BLOCK_SIZE_ID));
    CONSTANTS_BY_NAME.put(IV_NAME, new Integer(IV_ID));
    CONSTANTS_BY_NAME.put(PADDING_NAME, new Integer(PADDING_ID));
    CONSTANTS_BY_NAME.put(ROUNDS_NAME, new Integer(ROUNDS_ID));
    CONSTANTS_BY_NAME.put(STRENGTH_NAME, new Integer(STRENGTH_ID));
    CONSTANTS_BY_NAME.put(OPERATION_MODE_NAME, new Integer(OPERATION_MODE_ID));
    CONSTANTS_BY_NAME.put(KEY_NAME, new Integer(KEY_ID));
    CONSTANTS_BY_NAME.put(VERIFY_NAME, new Integer(VERIFY_ID));
  }

  /**
   * Looks up a name case-insensitively, e.g. 'aes' becomes 'AES' and returns 306; a null or
   * unknown name throws NoSuchElementException rather than returning a default.
   */
  public static final int constantForName(String _string)
      throws NoSuchElementException
  {
    if (_string == null)
      throw new NoSuchElementException("No string constant specified.");

    Integer _constant = (Integer)CONSTANTS_BY_NAME.get(_string.toUpperCase());

    if (_constant == null)
      throw new NoSuchElementException("No such value or property '" + _string + "'.");

    return _constant.intValue();
  }

  /**
   * Reverse lookup by scanning the keys; contains tests the values first, so an unknown code skips
   * the scan and goes straight to the exception.
   */
  public static final String nameForConstant(int _constant)
      throws NoSuchElementException
  {
    Integer _query = new Integer(_constant);

    if (CONSTANTS_BY_NAME.contains(_query))
    {
      Enumeration _keys = CONSTANTS_BY_NAME.keys();
      Object _key = null;
      Integer _value = null;

      while (_keys.hasMoreElements())
      {
        _key = _keys.nextElement();

        if ((_value = (Integer)CONSTANTS_BY_NAME.get(_key)) != null
            && _value.intValue() == _constant)
          return (String)_key;
      }
    }

    throw new NoSuchElementException("Could not find matching string "
                          + " value for constant '" + _constant + "'.");
  }

  /**
   * Accepts a name only if its code is in _allowed, e.g. 'ECB' resolves to 400 but is rejected
   * against ALGORITHMS with InvalidParameterException; a null set accepts any known name.
   */
  public static final int parseChecked(String _name, int[] _allowed)
      throws NoSuchElementException, InvalidParameterException
  {
    int _constant = constantForName(_name);

    if (_allowed != null)
    {
      for (int _index=0; _index<_allowed.length; _index++)
        if (_constant == _allowed[_index])
          return _constant;
      throw new InvalidParameterException("Unsupported parameter value '" + _name + "'.");
    }

    return _constant;
  }

  /**
   * getDeclaredMethod needs the exact parameter types. Lookup and access failures propagate as
   * reflection exceptions, and an exception thrown by the called method arrives wrapped in
   * InvocationTargetException.
   */
  public static final Object invokeCipherMethod(int _alg
                                                  , String _method
                                                  , Class[] _paramTypes
                                                  , Object[] _params)
      throws Exception
  {
    Class _clazz = null;

    switch (_alg)
    {
      case DES :
        _clazz = DESCipher.class;
        break;

      case BLOWFISH :
        _clazz = BlowfishCipher.class;
        break;

      case AES :
        _clazz = AESCipher.class;
        break;

      // UNSET or any other code has no cipher class and throws an InvalidParameterException
      // without a message.
      default :
        throw new InvalidParameterException();
    }

    // The null target makes this a static call, and its return value is passed back unchanged.
    return _clazz.getDeclaredMethod(_method, _paramTypes).invoke(null, _params);
  }
}
