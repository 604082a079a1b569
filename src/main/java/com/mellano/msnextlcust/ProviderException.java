package com.mellano.msnextlcust;

/**
 * Base of all provider exceptions. Besides message and cause it carries the HTTP status that a
 * remote registry answers with, and the code by which the exception is rebuilt on the calling side.
 */

public class ProviderException extends RuntimeException {
  /**
   * Status of a failure that names none, such as a call that never reached the remote side.
   */
  private static final int DEFAULT_HTTP_STATUS = 500;
  private static final long serialVersionUID = 6339472145327690824L;

  /**
   * Rebuilds a typed exception from a plain one. Each exception's {@code (other, cause)}
   * constructor fits it as {@code X::new}.
   */
  @FunctionalInterface
  public interface Reconstruct {
    /**
     * Rebuilds the exception.
     * @param other exception whose status, code and message are kept.
     * @param cause cause of the rebuilt exception, may be null.
     * @return the rebuilt exception.
     */
    ProviderException reconstruct(ProviderException other, ProviderException cause);
  }

  private final int httpStatus;
  private final String code;

  public static int getDefaultHttpStatus() {
    return DEFAULT_HTTP_STATUS;
  }

  /**
   * ctor.
   * @param httpStatus HTTP status of the failure.
   * @param code exception code.
   * @param message exception message.
   * @param cause the exception thrown causing this exception, may be null.
   */
  public ProviderException(int httpStatus, String code, String message, Throwable cause) {
    super(message, cause);
    this.httpStatus = httpStatus;
    this.code = code;
  }

  /**
   * ctor.
   * @param other exception whose status, code and message are kept.
   * @param cause the exception causing this exception, may be null.
   */
  public ProviderException(ProviderException other, ProviderException cause) {
    this(other.getHttpStatus(), other.getCode(), other.getMessage(), cause);
  }

  public int getHttpStatus() {
    return httpStatus;
  }

  public String getCode() {
    return code;
  }
}
