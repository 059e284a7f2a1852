package net.velvero.crypto.impl;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.SecureRandomSpi;

/**
 * Security provider with the "SHA1PRNG_B" random generator. Seeded before its first use, the
 * generator gives the same bytes for the same seed on every platform, which is what password
 * based key derivation in {@link net.velvero.crypto.Crypto} relies on.
 */
public final class CryptoProviderImpl extends Provider {

	private static final long serialVersionUID = 1L;

	public static final String NAME = "VelveroCrypto";
	public static final String SHA1PRNG = "SHA1PRNG_B";

	public CryptoProviderImpl() {
		super(NAME, 1.0, "Deterministic SHA-1 random generator");
		putService(new Service(this, "SecureRandom", SHA1PRNG, Sha1Random.class.getName(), null, null) {
			@Override
			public Object newInstance(Object param) {
				return new Sha1Random();
			}
		});
	}

	/**
	 * SHA-1 generator. The state is the digest of the seed; each output block is the digest of
	 * the state, and the state then grows by that block plus one (160 bit big-endian sum).
	 * Bytes of a block left over from one call are handed out by the next. Without a seed the
	 * state is seeded from the platform generator on first use.
	 */
	public static final class Sha1Random extends SecureRandomSpi {

		private static final long serialVersionUID = 1L;
		private static final int DIGEST_SIZE = 20;

		private final MessageDigest digest;
		private byte[] state;
		private final byte[] block = new byte[DIGEST_SIZE];
		private int blockUsed = DIGEST_SIZE;

		public Sha1Random() {
			try {
				digest = MessageDigest.getInstance("SHA-1");
			} catch (NoSuchAlgorithmException e) {
				throw new IllegalStateException("SHA-1 is not available", e);
			}
		}

		@Override
		protected synchronized void engineSetSeed(byte[] seed) {
			// A new seed is mixed with the old state rather than replacing it: the state becomes
			// SHA-1(old state, seed).
			if (state != null) {
				digest.update(state);
			}
			state = digest.digest(seed);
			// Bytes left from the last block are dropped, so output after a seed always starts on
			// a fresh block.
			blockUsed = DIGEST_SIZE;
		}

		@Override
		protected synchronized void engineNextBytes(byte[] bytes) {
			// Unseeded, the output is not reproducible; only a seed set before the first use gives
			// the same bytes on every platform.
			if (state == null) {
				engineSetSeed(new SecureRandom().generateSeed(DIGEST_SIZE));
			}
			int pos = 0;
			while (pos < bytes.length) {
				if (blockUsed == DIGEST_SIZE) {
					nextBlock();
				}
				// E.g. 30 bytes asked with a fresh block: 20 from this block, then a new block
				// gives 10, and the next call starts at byte 10 of it.
				int n = Math.min(bytes.length - pos, DIGEST_SIZE - blockUsed);
				System.arraycopy(block, blockUsed, bytes, pos, n);
				blockUsed += n;
				pos += n;
			}
		}

		@Override
		protected byte[] engineGenerateSeed(int numBytes) {
			return new SecureRandom().generateSeed(numBytes);
		}

		private void nextBlock() {
			byte[] out = digest.digest(state);
			System.arraycopy(out, 0, block, 0, DIGEST_SIZE);
			// state = state + out + 1
			int carry = 1;
			for (int i = DIGEST_SIZE - 1; i >= 0; i--) {
				// The carry out of byte 0 is dropped, so the state wraps around modulo 2^160.
				int sum = (state[i] & 0xff) + (out[i] & 0xff) + carry;
				state[i] = (byte) sum;
				carry = sum >>> 8;
			}
			blockUsed = 0;
		}
	}
}
