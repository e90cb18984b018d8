/*
 * Pairs an X509 certificate with a descriptive string and a bit set of problem flags. Callers
 * build up the set with addFlag and then test it with hasFlag or hasAnyFlag, or expand it with
 * getFlags.
 */
package unnamed;

import java.security.cert.X509Certificate;

public class CertificateInfo
{
  /**
   * Each flag is a distinct bit, so flags combine with OR. For example, EXPIRED | UNTRUSTED_ISSUER = 5.
   */
  public static final int EXPIRED = 1;
  public static final int NOT_YET_VALID = 2;
  public static final int UNTRUSTED_ISSUER = 4;
  public static final int VERIFY_FAILED = 8;
  public static final int CHECK_FAILED = 16;
  public static final int HOST_MISMATCH = 32;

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
   * If the mask holds several bits, this returns true when any one of them is set, not only when
   * all are. For example, hasFlag(EXPIRED | HOST_MISMATCH) is true when just EXPIRED is set.
   */
  public boolean hasFlag(int flag)
  {
    return ((flags & flag) != 0);
  }

  public void addFlag(int flag)
  {
    flags |= flag;
  }

  /**
   * Expands the bit set into one entry per set flag, in ascending bit order. For example, flags 5
   * yields {1, 4}, and no flags yields an empty array. The scratch array has six slots, one for
   * each defined constant, so adding a constant means enlarging it and adding a check.
   */
  public int[] getFlags()
  {
    int[] rval = new int[6];
    int counter = 0;
    if (hasFlag(EXPIRED))
    {
      rval[counter++] = EXPIRED;
    }
    if (hasFlag(NOT_YET_VALID))
    {
      rval[counter++] = NOT_YET_VALID;
    }
    if (hasFlag(UNTRUSTED_ISSUER))
    {
      rval[counter++] = UNTRUSTED_ISSUER;
    }
    if (hasFlag(VERIFY_FAILED))
    {
      rval[counter++] = VERIFY_FAILED;
    }
    if (hasFlag(CHECK_FAILED))
    {
      rval[counter++] = CHECK_FAILED;
    }
    if (hasFlag(HOST_MISMATCH))
    {
      rval[counter++] = HOST_MISMATCH;
    }
    // Trims the scratch array to the number of flags actually found.
    int[] copy = new int[counter];
    System.arraycopy(rval, 0, copy, 0, counter);
    return copy;
  }

  private X509Certificate certificate;
  private String name;
  private int flags = 0;
}
