package net.velvero.crypto;

/**
 * Wrapper holding all cryptography errors with bunch of constructors for
 * convenience
 */
public class CryptoException extends RuntimeException {

  private static final long  serialVersionUID = 1571543356252453502L;

  /**
   * Unchecked, so Crypto callers need not declare it. The original error is kept as the cause.
   */
  public CryptoException(String detailMessage, Throwable throwable) {
    super(detailMessage, throwable);
  }

  public CryptoException(String throwable) {
    super(throwable);
  }

  public CryptoException(Throwable throwable) {
    super(throwable);
  }

}
