/*
 * Wraps a symmetric cipher keyed from a password: the password seeds a SecureRandom from the named
 * provider, that SecureRandom drives a 128-bit KeyGenerator, and the generated key becomes the
 * SecretKeySpec. One IV constant is used in both directions. Strings go to hex and back through
 * two shared Cipher instances guarded by synchronized blocks, while the stream methods build a
 * fresh cipher for each call. An empty password selects NullCipher, and a null password makes the
 * string and stream methods return or copy data unchanged. getInputStreamWrapper runs stream
 * decryption on a worker thread that feeds a pipe, and static helpers hash strings to hex.
 */
package net.velvero.crypto;

import android.text.TextUtils;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.Security;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.NullCipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import net.velvero.crypto.impl.CryptoProviderImpl;
import net.velvero.util.Encoder;
import net.velvero.util.IO;
import net.velvero.util.Util;

/**
 * Password based encryption of strings and streams. Without a password the
 * data is passed through unchanged.
 */
public final class Crypto {

	static {
		// Runs once, when the class loads, so algorithms supplied by this provider can be found by
		// later getInstance calls.
		Security.addProvider(new CryptoProviderImpl());
	}

	public static final String AES = "AES";
	public static final String SHA1PRNG = "SHA1PRNG_B";
	public static final String PADDING = "/CBC/PKCS5Padding";
	public static final String MD5 = "MD5";

	private static final int IO_BUFFER_SIZE = 64 * 1024;

	/**
	 * Every cipher is initialised with this IV in both modes, so data decrypts only with this same
	 * value.
	 */
	private static final IvParameterSpec CBC_SALT = new IvParameterSpec(new byte[] {
			0x00, 0x01, 0x02, 0x03, 0x04, 0x05, 0x06, 0x07, 0x08, 0x09, 0x0a, 0x0b, 0x0c, 0x0d, 0x0e, 0x0f });

	private SecretKeySpec skeySpec;
	private String algorithm = AES;
	private String padding;
	private String provider = SHA1PRNG;
	private Cipher encryptor;
	private Cipher decryptor;
	/**
	 * Static, so every constructor replaces the generator and random source for all instances;
	 * getRawKey always uses whichever instance was built last.
	 */
	private static KeyGenerator kgen;
	private static SecureRandom sr;
	private String password = null;

	public Crypto(String secret) throws NoSuchAlgorithmException, NoSuchPaddingException {
		this(SHA1PRNG, AES, PADDING, secret);
	}

	/**
	 * The key can only be derived again if the named SecureRandom yields the same output after
	 * setSeed with the same secret bytes, which getBytes takes in the platform default charset.
	 */
	public Crypto(String provider, String algorithm, String padding, String secret) throws NoSuchAlgorithmException,
			NoSuchPaddingException {
		Util.debug("Initializing cryptography support");
		this.password = secret;
		this.algorithm = algorithm;
		this.provider = provider;
		this.padding = padding;
		kgen = KeyGenerator.getInstance(this.algorithm);
		sr = SecureRandom.getInstance(this.provider);
		// A null or empty secret leaves skeySpec null and the ciphers become NullCipher.
		if (TextUtils.isEmpty(secret)) {
			Util.debug("Cryptography support stub is being initialized");
		} else {
			Util.debug("Cryptography support is being initialized with 128 bit encryption");
			try {
				sr.setSeed(secret.getBytes());
				kgen.init(128, sr);
				skeySpec = new SecretKeySpec(getRawKey(), algorithm);
			} catch (Exception e) {
				throw new CryptoException(e);
			}
		}
		this.encryptor = getEncryptor();
		this.decryptor = getDecryptor();
		Util.debug("Cryptography support is initialized");
	}

	/**
	 * Each call returns a newly initialised Cipher; the stream methods call it once per stream, so
	 * they never share state with the string ciphers.
	 */
	private Cipher getEncryptor() {
		try {
			Cipher result;
			if (TextUtils.isEmpty(password)) {
				result = new NullCipher();
			} else {
				result = Cipher.getInstance(algorithm + padding);
			}
			result.init(Cipher.ENCRYPT_MODE, skeySpec, CBC_SALT);
			return result;
		} catch (Exception e) {
			throw new CryptoException(e);
		}
	}

	private Cipher getDecryptor() {
		try {
			Cipher result;
			if (TextUtils.isEmpty(password)) {
				result = new NullCipher();
			} else {
				result = Cipher.getInstance(algorithm + padding);
			}
			result.init(Cipher.DECRYPT_MODE, skeySpec, CBC_SALT);
			return result;
		} catch (Exception e) {
			throw new CryptoException(e);
		}
	}

	public boolean isNull() {
		return TextUtils.isEmpty(password);
	}

	public String getPassword() {
		return password;
	}

	/**
	 * Encrypts text into Hex String in Android compatible manner
	 */

	public final String encrypt(String cleartext) throws CryptoException {
		// Only a null password skips the cipher; an empty password still passes through
		// NullCipher, so the result is the hex of the unchanged bytes.
		if (password == null || cleartext == null) {
			return cleartext;
		}
		try {
			String enc;
			// Cipher objects are not thread safe; doFinal also resets the cipher to its
			// initialised state, so the same instance serves the next string.
			synchronized (encryptor) {
				byte[] encrypted = encryptor.doFinal(cleartext.getBytes());
				enc = Encoder.toHex(encrypted);
			}
			return enc;
		} catch (Exception ex) {
			throw new CryptoException("Encryption error", ex);
		}
	}

	/**
	 * Decrypt Hex String into text in Android compatible manner
	 */

	public final String decrypt(String text) throws CryptoException {
		if (password == null || text == null) {
			return text;
		}
		try {
			String decrypted;
			// Hex decoding happens outside the lock, so only the doFinal call is serialised.
			byte[] enc = Encoder.toByte(text);

			synchronized (decryptor) {
				byte[] cleartext = decryptor.doFinal(enc);
				decrypted = new String(cleartext);
			}
			return decrypted;
		} catch (Exception ex) {
			throw new CryptoException("Decryption error", ex);
		}
	}

	public void encrypt(InputStream in, OutputStream out) throws CryptoException {
		long start = System.currentTimeMillis();
		Util.debug("Start encrypting stream");

		if (password == null) {
			try {
				IO.copy(in, out);
				Util.debug("Stream has been encrypted by copy");
			} catch (IOException e) {
				Util.error("I/O error", e);
				throw new CryptoException("I/O error", e);
			}
		} else {
			// cos starts as out, so the finally block still closes out if building the cipher
			// stream fails.
			OutputStream cos = out;
			try {

				Cipher cipher = getEncryptor();
				byte[] buffer = new byte[IO_BUFFER_SIZE];
				cos = new CipherOutputStream(out, cipher);

				int bytes = 0;
				long total = 0;
				while ((bytes = in.read(buffer)) != -1) {
					if (bytes > 0) {
						cos.write(buffer, 0, bytes);
						total += bytes;
					}
				}

				long end = System.currentTimeMillis();

				// Integer division gives tenths of a second, and the division by 10 truncates to
				// whole seconds; for example, 2350 ms gives 23 and then 2.
				Util.debug("Encryption finished at %s sec. Encrypted %s bytes", Math.round(((end - start) / 100)) / 10,
						total);
			} catch (Exception ex) {
				Util.error("Encryption error", ex);
				throw new CryptoException("Encryption error", ex);
			} finally {
				// Closing the CipherOutputStream lets it write the final padded block and also
				// closes out; without the close, the last block never reaches out.
				IO.close(cos);
			}

		}
	}

	/**
	 * Writes at most decryptSize plaintext bytes to outs.
	 */
	public void decrypt(InputStream in, OutputStream outs, long decryptSize) throws CryptoException {
		long start = System.currentTimeMillis();
		Util.debug("Start decrypting stream. in:" + in.hashCode() + ". out: " + outs.hashCode());

		if (password == null) {
			try {
				IO.copy(in, outs);
				Util.debug("Stream has been decrypted by copy");
			} catch (IOException e) {
				Util.error("I/O error", e);
				throw new CryptoException("I/O error", e);
			}
		} else {
			CipherInputStream cis = null;
			try {
				byte[] buffer = new byte[IO_BUFFER_SIZE];
				Cipher cipher = getDecryptor();

				cis = new CipherInputStream(in, cipher);
				int bread = 0;
				int rlen = 0;
				// Reads no more than decryptSize bytes
				int left = (int) (decryptSize - bread);
				int len = (left < IO_BUFFER_SIZE) ? left : IO_BUFFER_SIZE;
				do {
					rlen = cis.read(buffer, 0, len);
					// -1 means the cipher stream ended before decryptSize bytes were produced.
					if (rlen == -1) {
						break;
					} else if (rlen > 0) {
						bread += rlen;
						outs.write(buffer, 0, rlen);

						left = (int) (decryptSize - bread);
						len = (left < IO_BUFFER_SIZE) ? left : IO_BUFFER_SIZE;
					}
					Util.debug("Decrypted " + rlen + " bytes. Left: " + left + ". in:" + in.hashCode() + ". out: "
							+ outs.hashCode());

				} while (rlen != 0 || left != 0);

				long end = System.currentTimeMillis();

				Util.debug("Decryption finished at " + Math.round(((end - start) / 100)) / 10 + " sec. . in:"
						+ in.hashCode() + ". out: " + outs.hashCode());
			} catch (Throwable ex) {
				Util.error("Decryption error. in:" + in.hashCode() + ". out: " + outs.hashCode(), ex);
				throw new CryptoException("Decryption error", ex);
			} finally {
				// Closing cis also closes in; outs stays open, and the caller closes it.
				IO.close(cis);
			}
		}
	}

	/**
	 * Wraps the stream so that reading from it yields decrypted data
	 * 
	 * @param in
	 *            - input
	 * @return InputStream which reads data from original InputStream
	 */
	public InputStream getInputStream(InputStream in) {
		// Decrypts the whole underlying stream with no size limit; a null or empty password
		// returns the stream itself.
		if (!isNull()) {
			in = new CipherInputStream(in, getDecryptor());
		}
		return in;
	}

	/**
	 * Returns a stream that yields the decrypted content of the given stream.
	 * Decryption runs in its own thread and writes into a pipe whose input end
	 * is returned.
	 * 
	 * @param in
	 * @param size
	 *            number of bytes to decrypt
	 * @return the original stream if there is no password or the size is
	 *         negative
	 */
	public InputStream getInputStreamWrapper(final InputStream in, final long size) {
		// The check is for null only, so an empty password still goes through the pipe, with a
		// NullCipher decryptor.
		if (password != null && size >= 0) {
			try {
				PipedInputStream pis = new PipedInputStream();
				final PipedOutputStream pos = new PipedOutputStream();
				final PatchInputStream wrapper = new PatchInputStream(pis);
				Util.debug("Initializing pipes. in:" + pis.hashCode() + "[" + wrapper.hashCode() + "], out:"
						+ pos.hashCode());
				// Connected before the writer thread starts; the pipe's bounded buffer makes the
				// writer block until the reader consumes data.
				pos.connect(pis);
				new Thread(new Runnable() {
					@Override
					public void run() {
						try {
							Util.debug("Decrypting into pipe output: " + in.hashCode() + ">" + pos.hashCode());
							Crypto.this.decrypt(in, pos, size);
							Util.debug("Closing pipe output: " + in.hashCode() + "/" + pos.hashCode());
						} catch (Throwable th) {
							Util.debug("Error piping output: " + in.hashCode() + "/" + pos.hashCode(), th);
						} finally {
							// Closing the writer end makes the reader see end of stream; errors
							// are only logged in this thread, so the reader just gets a shorter
							// stream.
							IO.close(pos);
							Util.debug("Pipe output is closed: " + in.hashCode() + "/" + pos.hashCode());
						}
					}
				}).start();
				Util.debug("Pipes are initialized. in:" + pis.hashCode() + ", out:" + pos.hashCode());
				return wrapper;
			} catch (Exception ex) {
				throw new CryptoException("Decryption error", ex);
			}
		} else {
			return in;
		}
	}

	/**
	 * Each call draws a new key from the generator's current random state.
	 */
	public final byte[] getRawKey() throws Exception {
		SecretKey skey = kgen.generateKey();
		byte[] raw = skey.getEncoded();
		return raw;
	}

	/**
	 * Hashes the string with MD5
	 */

	public static final String makeHash(String in) {
		return makeHash(in, null);
	}

	/**
	 * A null input returns null and an empty input returns empty; a null or empty algorithm
	 * selects MD5.
	 */
	public static final String makeHash(String in, String algorithm) {
		if (in == null) {
			return null;
		}

		if ("".equals(in)) {
			return in;
		}

		try {
			MessageDigest digest = MessageDigest.getInstance(TextUtils.isEmpty(algorithm) ? MD5 : algorithm);
			digest.update(in.getBytes());
			byte[] messageDigest = digest.digest();

			StringBuffer hexString = new StringBuffer();

			for (int i = 0; i < messageDigest.length; i++) {
				// Bytes are not zero padded, so 0x0f becomes "f" rather than "0f", and the hex
				// length can vary.
				hexString.append(Integer.toHexString(0xFF & messageDigest[i]));
			}

			return hexString.toString();

		} catch (NoSuchAlgorithmException ex) {
			// An unknown algorithm is logged, and the method then returns null.
			Util.error(algorithm + " is not provided", ex);
		}
		return null;
	}

	public static final boolean checkPassword(String login, String passHash) {
		return checkPassword(login, passHash, null);
	}

	/**
	 * Hashes login and compares the result with passHash; TextUtils.equals treats two nulls as
	 * equal.
	 */
	public static final boolean checkPassword(String login, String passHash, String algorithm) {
		String pHash = makeHash(login, algorithm);
		Util.debug("Checking password hash");
		return TextUtils.equals(passHash, pHash);
	}

	/**
	 * Its skip keeps calling the wrapped stream's skip until n bytes are skipped or a call skips
	 * 0; for example, n = 5000 with 1024-byte skips takes five calls.
	 */
	public class PatchInputStream extends FilterInputStream {

		public PatchInputStream(InputStream in) {
			super(in);
		}

		@Override
		public long skip(long n) throws IOException {
			long total = 0;
			while (total < n) {
				long curr = in.skip(n - total);
				if (curr == 0) {
					break;
				}
				total += curr;
			}
			return total;
		}
	}

}
