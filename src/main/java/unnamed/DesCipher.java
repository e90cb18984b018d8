package unnamed;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * DES on single 8-byte blocks as VNC authentication and the VNC password file use it: the bits
 * of each key byte are taken in reverse order. The cipher itself is the JDK's.
 */
public class DesCipher
{
 private Cipher encrypter;
 private Cipher decrypter;

 public DesCipher(byte[] key)
 {
  byte[] mirrored = new byte[8];
  for(int i = 0; i < 8 && i < key.length; i++)
   mirrored[i] = (byte) (Integer.reverse(key[i] & 0xff) >>> 24);
  try
  {
   SecretKeySpec spec = new SecretKeySpec(mirrored, "DES");
   encrypter = Cipher.getInstance("DES/ECB/NoPadding");
   encrypter.init(Cipher.ENCRYPT_MODE, spec);
   decrypter = Cipher.getInstance("DES/ECB/NoPadding");
   decrypter.init(Cipher.DECRYPT_MODE, spec);
  }
  catch(GeneralSecurityException e)
  {
   throw new IllegalStateException("DES not available: " + e);
  }
 }  // end constructor

 public void encrypt(byte[] in, int inOffset, byte[] out, int outOffset)
 {
  run(encrypter, in, inOffset, out, outOffset);
 }  // end encrypt

 public void decrypt(byte[] in, int inOffset, byte[] out, int outOffset)
 {
  run(decrypter, in, inOffset, out, outOffset);
 }  // end decrypt

 private static void run(Cipher cipher, byte[] in, int inOffset, byte[] out, int outOffset)
 {
  try
  {
   cipher.doFinal(in, inOffset, 8, out, outOffset);
  }
  catch(GeneralSecurityException e)
  {
   throw new IllegalStateException("DES failed: " + e);
  }
 }  // end run
}  // end class DesCipher
