/*
 * Converts bytes to and from Base64 text (A–Z, a–z, 0–9, '+', '/', with '=' padding) and wraps the
 * conversion in a command-line tool. encode packs each group of three input bytes into a 24-bit
 * chunk and writes four characters through encodeSextet. decode collects four alphabet characters
 * through decodeSextet, skipping whitespace and padding, and unpacks them into up to three bytes.
 * main parses options, takes input from a file, the joined arguments or standard input, runs one
 * direction and writes the result to a file or standard output.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;

public class Base64
{
  /**
   * With line breaking on, a newline goes before the next group once the current line holds this
   * many characters, so each full line carries 18 groups of four.
   */
  private static final int MAX_LINE_LENGTH = 72;

  /**
   * Starting indexes of each alphabet range: A–Z take 0–25, a–z take 26–51, digits start at 52 and
   * take 52–61, and 62 and 63 are the two symbols.
   */
  private static final int ZERO = 0;
  private static final int LETTER_COUNT = 26;
  private static final int DIGIT_BASE = 2 * LETTER_COUNT;
  private static final int INDEX_62 = DIGIT_BASE + 10;
  private static final int INDEX_63 = INDEX_62 + 1;

	/**
	 * ASCII codes of the range ends and symbols, used to map between characters and sextet values
	 * in both directions.
	 */
	private static final int CHAR_UPPER_A = 65;
	private static final int CHAR_UPPER_Z = 90;
	private static final int CHAR_LOWER_A = 97;
	private static final int CHAR_LOWER_Z = 122;
	private static final int CHAR_0 = 48;
	private static final int CHAR_9 = 57;
	private static final int CHAR_PLUS = 43;
	private static final int CHAR_SLASH = 47;

  /**
   * An empty input gives an empty result, and the output never ends in a newline because breaks
   * are only written before a group.
   */
  public static final byte[] encode(byte[] _in, boolean _addBreaks)
  {
	ByteArrayInputStream _buffer = new ByteArrayInputStream(_in);
	ByteArrayOutputStream _result = new ByteArrayOutputStream();
	int _length = 0;

	while(_buffer.available() > 0)
	{
	  int _chunk = 0;
	  int _counter = 0;
	  // Reads up to three bytes; _counter ends as the number actually read, and that count picks
	  // the padding case below.
	  for (; _counter < 3; _counter++)
	  {
		int _b = _buffer.read();
		if (_b == -1)
		  break;

		// Places the bytes from the top down: byte 0 in bits 23–16, byte 1 in bits 15–8, byte 2 in
		// bits 7–0.
		_chunk += (_b & 0xFF) << ((2 - _counter) * 8);
	  }

	  switch (_counter)
	  {
		case 3 :
		{
		  if (_addBreaks && _length >= MAX_LINE_LENGTH)
		  {
			_result.write(0x0A);
			_length = 0;
		  }

		  // Splits the 24 bits into four 6-bit values, most significant first; bytes 0x4D 0x61
		  // 0x6E give chunk 0x4D616E and the values 19, 22, 5, 46.
		  _result.write(encodeSextet(_chunk >> 18 & 0x3F));
		  _result.write(encodeSextet(_chunk >> 12 & 0x3F));
		  _result.write(encodeSextet(_chunk >> 6 & 0x3F));
		  _result.write(encodeSextet(_chunk & 0x3F));

		  _length += 4;
		}
		break;

		case 2 :
		{
		  // A partial group can only be the last one, so it still honours line breaking but does
		  // not reset the line length.
		  if (_addBreaks && _length >= MAX_LINE_LENGTH)
			_result.write(0x0A);

		  // Shifting right by 8 leaves the two bytes as a 16-bit value, split as 6 + 6 + 4 bits;
		  // the last 4 bits move up by 2 to fill a sextet, and one '=' (0x3D) pads the group to
		  // four characters.
		  _chunk >>= 8;
		  _result.write(encodeSextet(_chunk >> 10 & 0x3F));
		  _result.write(encodeSextet(_chunk >> 4 & 0x3F));
		  _result.write(encodeSextet(_chunk << 2 & 0x3F));
		  _result.write(0x3D);
		}
		break;

		case 1 :
		{
		  if (_addBreaks && _length >= MAX_LINE_LENGTH)
			_result.write(0x0A);

		  // The single byte splits as 6 + 2 bits, the 2 low bits move up by 4, and two '='
		  // characters pad the group.
		  _chunk >>= 16;
		  _result.write(encodeSextet(_chunk >> 2 & 0x3F));
		  _result.write(encodeSextet(_chunk << 4 & 0x3F));
		  _result.write(0x3D);
		  _result.write(0x3D);
		}
		break;

		default:
		  break;
	  }
	}

	return _result.toByteArray();
  }

  /**
   * Maps a value 0–63 to its character, e.g. 27 gives 'a' + 1 and 55 gives '0' + 3; every caller
   * in this class masks with 0x3F, so the -1 branch is not reached from here.
   */
  private static final byte encodeSextet(int _c)
  {
	int _result = ZERO;

	if (_c < LETTER_COUNT)
	  _result = CHAR_UPPER_A + (_c - ZERO);

	else if (_c < DIGIT_BASE)
	  _result = CHAR_LOWER_A + (_c - LETTER_COUNT);

	else if (_c < INDEX_62)
	  _result = CHAR_0 + (_c - DIGIT_BASE);

	else if (_c == INDEX_62)
	  _result = CHAR_PLUS;

	else if (_c == INDEX_63)
	  _result = CHAR_SLASH;

	else
	  _result = -1;

	return (byte)_result;
  }

  /**
   * Any character outside the alphabet, whitespace and '=' makes decodeSextet throw
   * IllegalArgumentException.
   */
  public static final byte[] decode(byte[] _encoded)
  {
	ByteArrayInputStream _buffer = new ByteArrayInputStream(_encoded);
	ByteArrayOutputStream _result = new ByteArrayOutputStream();

	while (_buffer.available() > 0)
	{
	  int _chunk = 0;
	  int _counter = 0;

	  for (; _counter < 4; _counter++)
	  {
		int _t = _buffer.read();

		if (_t == -1)
		  break;

		// A skipped character undoes the loop's increment, so _counter counts only alphabet
		// characters and the chunk keeps filling from bit 23 down in 6-bit steps.
		int _v = decodeSextet(_t);

		// if no data, or valid data, proceed
		// otherwise just skip it
		if (_v == -1)
		  _counter--;
		else
		  _chunk += _v << (3 - _counter) * 6;
	  }

	  // The number of alphabet characters collected sets the output: 4 give three bytes, 3 give
	  // two and 2 give one; a single leftover character has too few bits for a byte, and the
	  // default branch drops it.
	  switch(_counter)
	  {
		case 4 :
		{
		  _result.write(_chunk >> 16 & 0xFF);
		  _result.write(_chunk >> 8 & 0xFF);
		  _result.write(_chunk & 0xFF);
		}
		break;

		case 3 :
		{
		  // Three characters hold 18 bits. Each sextet is turned back into a character and decoded
		  // again, then combined as 6 + 6 + 4 bits into a 16-bit value, and its two bytes are
		  // written; the lowest 2 bits of the third sextet are padding.
		  byte _b0 = encodeSextet(_chunk >> 18 & 0x3F);
		  byte _b1 = encodeSextet(_chunk >> 12 & 0x3F);
		  byte _b2 = encodeSextet(_chunk >> 6 & 0x3F);

		  int _t = (decodeSextet(_b0) << 10)
				   + (decodeSextet(_b1) << 4)
				   + (decodeSextet(_b2) >> 2);

		  _result.write(_t >> 8 & 0xFF);
		  _result.write(_t & 0xFF);
		}
		break;

		case 2 :
		{
		  // Two characters hold 12 bits; the first sextet and the top 2 bits of the second form
		  // the single byte.
		  byte _b0 = encodeSextet(_chunk >> 18 & 0x3F);
		  byte _b1 = encodeSextet(_chunk >> 12 & 0x3F);

		  int _t = (decodeSextet(_b0) << 2)
				   + (decodeSextet(_b1) >> 4);

		  _result.write(_t & 0xFF);
		}
		break;

		default :
		  break;
	  }
	}

	return _result.toByteArray();
  }

  /**
   * Reverses encodeSextet, e.g. 'b' (98) gives 26 + 1 = 27; whitespace and '=' return -1 so that
   * decode skips them.
   */
  private static final int decodeSextet(int _c)
  {
	int _result = 0;

	if (_c == CHAR_PLUS)
	  _result = INDEX_62;

	else if (_c == CHAR_SLASH)
	  _result = INDEX_63;

	else if (_c >= CHAR_0 && _c <= CHAR_9)
	  _result = DIGIT_BASE + _c - CHAR_0;

	else if (_c >= CHAR_UPPER_A && _c <= CHAR_UPPER_Z)
	  _result = ZERO + _c - CHAR_UPPER_A;

	else if (_c >= CHAR_LOWER_A && _c <= CHAR_LOWER_Z)
	  _result = LETTER_COUNT + _c - CHAR_LOWER_A;

	else if (Character.isWhitespace((char)_c))
	  _result = -1;

	else if (0x3D == _c)
	  _result = -1;

	else
	  throw new IllegalArgumentException("Invalid Base64 character: " + (char)_c);

	return _result;
  }

  private static final void printUsage()
  {
	System.out.println("Usage: Base64 [options] [args | < infile]");
	System.out.println("where options are");
	System.out.println(" -d             Decode input");
	System.out.println(" -e             Encode input (default)");
	System.out.println(" -h             Print this usage text");
	System.out.println(" -l             Break lines at " + MAX_LINE_LENGTH + " when encoding");
	System.out.println();
	System.out.println(" -in filename   Use file content as input");
	System.out.println(" -out filename  Send output to file instead of stdout");
	System.out.println();
	System.out.println(" If not input file is specified, extra arguments");
	System.out.println(" are concatenated and used as input.");
	System.out.println(" If no extra arguments are found, stdin is used");
	System.out.println(" as input.");
  }

  /**
   * Options may be grouped after one dash, as in -dl. The last of -d and -e wins, -h prints usage
   * and exits at once, and an argument of just '-' changes nothing.
   */
  public static void main(String[] _args)
  {
	// 0 means decode; any other value encodes.
	int _option = 1;	// default is 'encode'
	boolean _break = false;
	String _fin = null;
	String _fout = null;
	String _dataArg = null;
	byte[] _indata = null;
	FileInputStream _fileIn = null;
	FileOutputStream _fileOut = null;

	for (int _i=0; _i<_args.length; _i++)
	{
	  // -in and -out consume the next argument; if it is missing, usage is printed and the program
	  // exits with status 1.
	  if (_args[_i].equals("-in"))
	  {
		if (++_i >= _args.length)
		{
	      System.err.println("Input file argument expected");
		  printUsage();
		  System.exit(1);
        }

		_fin = _args[_i];
	  }

	  else if (_args[_i].equals("-out"))
	  {
		if (++_i >= _args.length)
		{
		  System.err.println("Output file argument expected");
		  printUsage();
		  System.exit(1);
        }
		
		_fout = _args[_i];
	  }

	  else if (_args[_i].startsWith("-"))
	  {
		for (int _j=1; _j<_args[_i].length(); _j++)
		{
		  if (_args[_i].charAt(_j) == 'd')
			_option = 0;
		  else if (_args[_i].charAt(_j) == 'e')
			_option = 1;
		  else if (_args[_i].charAt(_j) == 'h')
		  {
			printUsage();
			System.exit(0);
		  }
		  else if (_args[_i].charAt(_j) == 'l')
			_break = true;

		  else
		  {
			System.err.println("Illegal option: " + _args[_i].charAt(_j));
			printUsage();
			System.exit(1);
		  }
		}
	  }

	  else
	  {
		// A free argument after -in is rejected. Free arguments given before -in are kept but
		// later ignored, because the file takes precedence.
		if (_fin != null)
		{
		  System.err.println("Illegal option: " + _args[_i]);
		  printUsage();
		  System.exit(1);
		}

		// Free arguments are joined with single spaces, so 'a' and 'b' given separately encode the
		// same as the single argument 'a b'.
		if (_dataArg == null)
		  _dataArg = _args[_i];
		else
		  _dataArg += (' ' + _args[_i]);
      }
	}

	// Input is chosen in this order: the -in file, then the joined arguments, then standard input.
	if (_fin != null)
	{
	  try
	  {
		_fileIn = new FileInputStream(_fin);
		_indata = new byte[_fileIn.available()];
		_fileIn.read(_indata);
		_fileIn.close();
      }
	  catch (Exception _e)
	  {
		System.err.println("Error reading input file <" + _e + ">");
		System.exit(1);
	  }
    }
	else if (_dataArg != null)
	{
	  // getBytes uses the platform default charset.
	  _indata = _dataArg.getBytes();
	}

	else
	{
	  try
	  {
		// Standard input is read in 256-byte blocks until read returns -1, and each block is
		// appended by copying into a new array _n bytes longer.
		byte[] _buf = new byte[256];
		int _n = System.in.read(_buf);

		while (_n != -1)
		{
		  if (_indata == null)
		  {
			_indata = new byte[_n];
			System.arraycopy(_buf, 0, _indata, 0, _indata.length);
          }

		  else
		  {
			byte[] _temp = new byte[_indata.length + _n];
			System.arraycopy(_indata, 0, _temp, 0, _indata.length);
			System.arraycopy(_buf, 0, _temp, _indata.length, _n);
			_indata = _temp;
		  }

		  _n = System.in.read(_buf);
		}

		// Empty standard input yields an empty array rather than null before encode or decode
		// runs.
		if (_indata == null)
		  _indata = new byte[0];
      }
	  catch (Exception _e)
	  {
		System.err.println("Error reading from stdin <" + _e + ">");
	  }
	}

	byte[] _result = (_option != 0) ? encode(_indata, _break) : decode(_indata);
	if (_fout != null)
	{
	  try
	  {
		_fileOut = new FileOutputStream(_fout);
		_fileOut.write(_result);
		_fileOut.flush();
      }
	  catch (Exception _e)
	  {
		System.err.println("Error writing to output file <" + _e + ">");
	  }
    }

	else
	{
	  try
	  {
		System.out.write(_result);
		System.out.flush();
      }
	  catch (Exception _e)
	  {
		System.err.println("Error writing to stdout <" + _e + ">");
	  }
	}
  }
}
