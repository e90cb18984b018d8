package unnamed;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.security.SecureRandom;

/**
 * This is a command line tool used to generate a random
 * password to use for VNC access.
 * <br><br>
 * Usage: java PasswordFile
 * <br>
 */
public class PasswordFile
{
 // the fixed key of the VNC password file format
 private static byte[] KEY = {23, 82, 107, 6, 35, 78, 88, 7};
 public static String FILE_NAME = "mVNC.db";

 /**
  * Encrypt a VNC password, and write it to disk.
  *
  * @param password a plain text password.
  */
 public static void writePassword(byte[] password, String fileName)
 {

  byte[] end = new byte[9];
  byte[] pass = new byte[9];
  System.arraycopy(password,0,pass,0,8);

  DesCipher des = new DesCipher(KEY);
  des.encrypt (pass, 0, end, 0);
  try
  {
   File fileDes = new File(fileName);
   FileOutputStream fos = new FileOutputStream(fileDes);
   fos.write(end);
   fos.close();
  }
  catch (Exception e)
  {
   System.out.println("Failed to write to file, exception: " + e);
   throw new RuntimeException("Failed to write to file: " + fileName, e);
  }

 } // end writePassword

 /**
  * Read an encrypted VNC password from a file and return it decrypted.
  *
  * @return the decrypted password.
  */
 public static byte[] readPassword(String fileName)
 {
  byte[] end = new byte[9];

  try
  {
   File fileDes = new File(fileName);
   FileInputStream fis = new FileInputStream(fileDes);
   fis.read(end);
   fis.close();

  }
  catch (Exception e)
  {
   System.out.println("Failed to read from file, exception: " + e);
   throw new RuntimeException("Failed to read from file: " + fileName, e);
  }

  DesCipher des = new DesCipher(KEY);
  byte[] pass2 = new byte[9];
  des.decrypt (end, 0, pass2, 0);

  return pass2;

 } // end readPassword

 /**
  * Encrypt a VNC password, and return it. Do not write it to disk.
  *
  * @param password a plain text password.
  */
 public static byte[] encryptPassword(byte[] password)
 {

  byte[] end = new byte[9];
  byte[] pass = new byte[9];
  System.arraycopy(password,0, pass, 0,8);

  DesCipher des = new DesCipher(KEY);
  des.encrypt(pass, 0, end, 0);

  return end;
 }

 public static byte[] generatePassword()
 {
  return randomPassword();
 }

 public static byte[] randomBytes()
 {
  SecureRandom random = RandomUtil.getSecureRandom();
  byte[] bytes = new byte[8];
  random.nextBytes(bytes);
  return bytes;
 }


 public static byte[] randomPassword()
 {
  SecureRandom random = RandomUtil.getSecureRandom();
  String chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
  byte[] b = new byte[8];
  for (int i = 0; i < b.length; i++)
  {
   b[i] = (byte) chars.charAt(random.nextInt(chars.length()));
  }
  return b;
 }

 public static void main(String[] args)
 {
  String fileName;
  try
  {
   fileName = Files.createTempFile(null, FILE_NAME).toString();
  }
  catch (IOException e)
  {
   System.out.println("Failed to create file, exception: " + e);
   return;
  }
  byte[] test = new byte[8];

  System.out.println("Generating password.");
  writePassword(generatePassword(), fileName);

  byte[] blah = readPassword(fileName);

  StringBuffer blahBuffer = new StringBuffer("Password: {");
   for(int i = 0; i < blah.length; i++)
   {
    blahBuffer.append(blah[i]);
    blahBuffer.append(" ");
   }
  System.out.println(blahBuffer.toString() + "}");

  System.out.println("Password saved to file: " + fileName);
 } // end main

}
