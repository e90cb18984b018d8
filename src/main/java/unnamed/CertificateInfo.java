package unnamed;

import java.security.cert.X509Certificate;

/**
 * Pairs a certificate with a name and a bit mask of flags.
 */
public class CertificateInfo
{
  /**
   * Each flag is a distinct bit, so flags combine with OR. For example, FLAG_1 | FLAG_4 = 5.
   */
  public static final int FLAG_1 = 1;
  public static final int FLAG_2 = 2;
  public static final int FLAG_4 = 4;
  public static final int FLAG_8 = 8;
  public static final int FLAG_16 = 16;
  public static final int FLAG_32 = 32;

  public CertificateInfo(X509Certificate cert, String info) 
  {
    this.certificate = cert;
    this.name = info;
  }

  public X509Certificate getCertificate()
  {
    return certificate;
  }

  public String getName()
  {
    return name;
  }

  public boolean hasAnyFlag()
  {
    return (flags != 0);
  }

  /**
   * True if any bit of the argument is set. A combined mask tests for any of its flags, not all.
   */
  public boolean hasFlag(int flag)
  {
    return ((flags & flag) != 0);
  }

  /**
   * Adding a flag twice has no further effect. Flags can never be removed.
   */
  public void addFlag(int flag)
  {
    flags |= flag;
  }

  /**
   * Returns the set flags in ascending order, trimmed to length. For flags 5 it returns {1, 4},
   * and it returns an empty array when no flags are set.
   */
  public int[] getFlags()
  {
    int[] rval = new int[6];
    int counter = 0;
    if (hasFlag(FLAG_1))
    {
      rval[counter++] = FLAG_1;
    }
    if (hasFlag(FLAG_2))
    {
      rval[counter++] = FLAG_2;
    }
    if (hasFlag(FLAG_4))
    {
      rval[counter++] = FLAG_4;
    }
    if (hasFlag(FLAG_8))
    {
      rval[counter++] = FLAG_8;
    }
    if (hasFlag(FLAG_16))
    {
      rval[counter++] = FLAG_16;
    }
    if (hasFlag(FLAG_32))
    {
      rval[counter++] = FLAG_32;
    }
    int[] copy = new int[counter];
    System.arraycopy(rval, 0, copy, 0, counter);
    return copy;
  }

  private X509Certificate certificate;
  private String name;
  private int flags = 0;
}
