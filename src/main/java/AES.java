/*
 * Encrypts and decrypts with AES in CBC mode and PKCS7 padding, using a key taken from a SHA-1
 * hash of a password and a random 16-byte IV that is stored in front of the ciphertext. Calls must
 * come in order: setMode, then one of the setIO methods, then setKeyAndInit, then the matching
 * encrypt or decrypt method, and finally wipe. setIO creates the IV, or reads it from the input
 * when decrypting, so setKeyAndInit has to come after it. The text variants carry Base64 text,
 * while the stream variant reads and writes raw bytes.
 */
import com.sun.xml.messaging.saaj.packaging.mime.util.BASE64DecoderStream;
import com.sun.xml.messaging.saaj.packaging.mime.util.BASE64EncoderStream;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;

import org.bouncycastle.crypto.BlockCipher;
import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.io.CipherInputStream;
import org.bouncycastle.crypto.io.CipherOutputStream;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;

public class AES {
  private SecureRandom   rand;
  private BlockCipher    aes;
  private CBCBlockCipher aescbc;
  private PaddedBufferedBlockCipher cipher;
  private ParametersWithIV params;
  private byte[] IV;
  private byte[] buffer;

  private InputStream  input;
  private OutputStream output;

  private CipherInputStream  cis;
  private CipherOutputStream cos;

  private BASE64EncoderStream b64es;
  private BASE64DecoderStream b64ds;

  private MessageDigest hasher;

  /**
   * True encrypts and false decrypts; it picks the setIO branch and is passed to cipher.init.
   */
  private boolean encryptMode;

  public AES() {
    rand = new SecureRandom();
    aes = new AESEngine();
    aescbc = new CBCBlockCipher(aes);
    // With no padding argument, PKCS7 padding is used, so 20 plaintext bytes become 32 ciphertext
    // bytes.
    cipher = new PaddedBufferedBlockCipher(aescbc);
  }

  public void setMode(boolean mode) {
    encryptMode = mode;
  }

  public void setIO(String text) throws IOException {
    // A fresh IV array is made on every call, and setKeyAndInit hands this same array to
    // ParametersWithIV.
    IV = new byte[16];
    buffer = new byte[512];

    if(encryptMode) {
      rand.nextBytes(IV);
      output = new ByteArrayOutputStream(512);
      // A line length of Integer.MAX_VALUE keeps the whole Base64 output on a single line.
      b64es = new BASE64EncoderStream(output, Integer.MAX_VALUE);
      // cos writes into b64es, and encryptT also writes the IV straight into b64es, so the IV and
      // the ciphertext share one Base64 string.
      cos = new CipherOutputStream(b64es, cipher);
      input = new ByteArrayInputStream(text.getBytes("UTF-8"));
    } else {
      input = new ByteArrayInputStream(text.getBytes("UTF-8"));
      b64ds = new BASE64DecoderStream(input);
      cis = new CipherInputStream(b64ds, cipher);
      output = new ByteArrayOutputStream(512);
      // the first 16 decoded bytes are the IV
      b64ds.read(IV, 0, 16);
    }
  }


  public void setIO(String text, FileOutputStream fos) throws IOException {
    IV = new byte[16];
    buffer = new byte[512];

    if(encryptMode) {
      rand.nextBytes(IV);
      output = fos;
      b64es = new BASE64EncoderStream(output, Integer.MAX_VALUE);
      cos = new CipherOutputStream(b64es, cipher);
      input = new ByteArrayInputStream(text.getBytes("UTF-8"));
    } else {
      input = new ByteArrayInputStream(text.getBytes("UTF-8"));
      b64ds = new BASE64DecoderStream(input);
      cis = new CipherInputStream(b64ds, cipher);
      output = fos;
      b64ds.read(IV, 0, 16);
    }
  }

  /**
   * No Base64 is used here; the raw IV is the first 16 bytes, as encryptF writes them.
   */
  public void setIO(InputStream is, OutputStream os) throws IOException {
    IV = new byte[16];
    buffer = new byte[512];

    if(encryptMode) {
      rand.nextBytes(IV);
      output = os;
      cos = new CipherOutputStream(output, cipher);
      input = is;
    } else {
      input = is;
      cis = new CipherInputStream(input, cipher);
      output = os;
      input.read(IV, 0, 16);
    }
  }

  public void setKeyAndInit(char[] password, int strengthindex) throws UnsupportedEncodingException, NoSuchAlgorithmException {
    hasher = MessageDigest.getInstance("SHA-1");
    // key length in bytes: 0 = AES-128, 1 = AES-192, 2 = AES-256
    int keyLength;
    switch(strengthindex) {
      case 0:
        keyLength = 16;
        break;
      case 1:
        keyLength = 24;
        break;
      case 2:
        keyLength = 32;
        break;
      default:
        keyLength = 16;
        break;
    }
    // SHA-1 yields 20 bytes, so Arrays.copyOf cuts the digest to 16 bytes for index 0 and pads it
    // with zero bytes to reach 24 or 32 for the other indexes.
    KeyParameter key = new KeyParameter(Arrays.copyOf(hasher.digest(String.valueOf(password).getBytes("UTF-8")), keyLength));
    params = new ParametersWithIV(key, IV);
    cipher.init(encryptMode, params);
  }

  public String encryptT() throws IOException {
    // IV is written in clear ahead of the ciphertext
    b64es.write(IV, 0, 16);
    int read;
    while ((read = input.read(buffer)) != -1) {
      cos.write(buffer, 0, read);
    }
    input.close();
    // Closing cos pushes the final padded block into b64es, so it must happen before b64es is
    // closed, or that block is lost.
    cos.close();
    b64es.close();
    output.close();
    return output.toString();
  }

  public String decryptT() throws IOException {
    int read;
    try {
      // cis removes the padding from the last block; the finally block closes every stream even if
      // reading throws.
      while((read = cis.read(buffer)) != -1) {
        output.write(buffer, 0, read);
      }
    } finally {
      input.close();
      b64ds.close();
      cis.close();
      output.close();
    }
    // the plain text was encrypted from its UTF-8 bytes
    return output instanceof ByteArrayOutputStream ? ((ByteArrayOutputStream) output).toString("UTF-8") : output.toString();
  }

  public void encryptF() throws IOException {
    // The IV is written in clear ahead of the ciphertext, matching the 16-byte read in the stream
    // setIO.
    output.write(IV, 0, 16);
    int read;
    while ((read = input.read(buffer)) != -1) {
      cos.write(buffer, 0, read);
    }
    input.close();
    cos.close();
    output.close();
  }

  public void decryptF() throws IOException {
    int read;
    try {
      while((read = cis.read(buffer)) != -1) {
        output.write(buffer, 0, read);
      }
    } finally {
      input.close();
      cis.close();
      output.close();
    }
  }

  /**
   * Only the per-run state is cleared, while cipher and hasher are kept, so reuse needs setIO and
   * setKeyAndInit again.
   */
  public void wipe() {
    params = null;
    IV = null;
    buffer = null;
    input = null;
    output = null;
    cis = null;
    cos = null;
    b64es = null;
    b64ds = null;
  }
}
