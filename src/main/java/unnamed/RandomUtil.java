package unnamed;

import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Random;

/**
 * Generates random bytes.
 *
 * One shared SecureRandom instance is used to seed each new
 * SecureRandom instance.
 */
public class RandomUtil
{
   private static SecureRandom secureRandom = null;
   // A SHA1PRNG seeded before its first use holds only its seed's entropy, so each seed fills
   // its 160-bit state.
   private static byte[] seedBuffer = new byte[20];

   private static void initSecureRandom()
   {
      if (secureRandom == null)
      {
         byte[] bytes = new byte[seedBuffer.length];
         Random r = new SecureRandom();
         int count = 0;
         for(int i = (int)(Math.random()*7); i >= 0; --i)
         {
            r.nextBytes(bytes);
            ++count;
         }
         try
         {
            secureRandom = SecureRandom.getInstance("SHA1PRNG");
            secureRandom.setSeed(bytes);
            secureRandom.nextBytes(seedBuffer);
         }
         catch (NoSuchAlgorithmException nsae)
         {
            System.err.println("RandomUtil.initSecureRandom : " + nsae);
         } // end catch
      } // end if
   } // end initSecureRandom

   public static SecureRandom getSecureRandom()
   {
      initSecureRandom(); // does nothing if already initialized.

      SecureRandom newSecureRandom = null;
      try
      {
         byte[] seed = new byte[seedBuffer.length];
         secureRandom.nextBytes(seed);
         newSecureRandom = SecureRandom.getInstance("SHA1PRNG");
         newSecureRandom.setSeed(seed);
      }
      catch(NoSuchAlgorithmException nsae)
      {
         System.err.println("RandomUtil.getSecureRandom : " + nsae);
      } // end catch
      return newSecureRandom;
   }

   /*
    * Fill an existing array with random bytes.
    */
   public static void nextBytes(byte[] buffer)
   {
      if (buffer == null)
         return;

      initSecureRandom(); // does nothing if already initialized.

      secureRandom.nextBytes(buffer);
   } // end nextBytes

   public static void nextBytesRange(byte[] buffer, int start, int len)
   {
      if (buffer == null)
         return;

      initSecureRandom();

      start = (start < 0) ? 0 : (start >= buffer.length) ? (buffer.length-1) : start;
      len = (len < 0) ? 0 : (len > buffer.length) ? buffer.length : len;

      if (start == 0 && len == buffer.length)
      {
         secureRandom.nextBytes(buffer);
      }
      else
      {
         /*
          * Randomize a temporary array and copy the range into the buffer.
          */
         byte[] tempBuffer = new byte[buffer.length];
         secureRandom.nextBytes(tempBuffer);
         System.arraycopy(tempBuffer, 0, buffer, start, Math.min(len, buffer.length - start));
      }
   } // end nextBytesRange
} // end RandomUtil class
