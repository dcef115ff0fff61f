/*
 * Defines a fixed set of immutable error descriptors, each pairing a text code such as NIM-002, a
 * numeric exception code, a message template and a resolution text; NimbusException carries one of
 * them along with argument arrays for those texts. Every message and resolution here passes
 * through Resource.getKeyVal during class initialization, so the stored string is a hashed lookup
 * key followed by '=' and the English text. The constructor is protected, so types come only from
 * these constants or subclasses.
 */
package com.brivedex.nimbus.client.exception;

/**
 * Error information value object.
 * It contains all the fields that are necessary to describe an error.
 */
public class NimbusErrorResponseType implements INimbusErrorResponseType
{
  /**
   * Default error responses.
   * Error codes for general error types and "Not Supported" conditions are defined here.
   */
  public static final NimbusErrorResponseType GENERAL_EXCEPTION =
      new NimbusErrorResponseType("NIM-002", 1,
          Resource.getKeyVal("Internal Server Error: Unexpected/Unknown error occurred"),
          EmbeddedConstants.DEF_CHECK_LOG);
  /**
   * The numeric code is not unique: 120 is shared with CALLBACK_NOT_SUPPORTED, and 3 with the
   * argument and (de)serialization errors, so only the NIM string code tells these types apart.
   */
  public static final NimbusErrorResponseType CALLBACK_ERROR =
      new NimbusErrorResponseType("NIM-004", 120,
          Resource.getKeyVal("Internal Server Error:  Processing of {0} operation for {1} failed"),
          EmbeddedConstants.DEF_CHECK_LOG);
  /**
   * {0} and {1} are positional placeholders left unfilled here; the values for them travel
   * separately, for example as NimbusException messageArgs.
   */
  public static final NimbusErrorResponseType CALLBACK_ARGS_ERROR =
      new NimbusErrorResponseType("NIM-007", 3,
          Resource.getKeyVal("Request Error:  Error in request properties for requested operation {0} for {1}."),
          EmbeddedConstants.DEF_CHECK_LOG);
  public static final NimbusErrorResponseType CTD_GRAPH_GEN_FAILED =
      new NimbusErrorResponseType("NIM-011", 4,
          Resource.getKeyVal("Internal Server Error:  Adapter {0} failed generating representive model of inventory for {1}"),
          EmbeddedConstants.DEF_CHECK_LOG);
  public static final NimbusErrorResponseType DESERIALIZATION_ERROR =
      new NimbusErrorResponseType("NIM-014", 3,
          Resource.getKeyVal("Internal Server Error:  Failed to deserialize request content for operation {0} against {1}"),
          EmbeddedConstants.DEF_CHECK_LOG);
  public static final NimbusErrorResponseType SERIALIZATION_ERROR =
      new NimbusErrorResponseType("NIM-017", 3,
          Resource.getKeyVal("Internal Server Error:  Failed to serialize response for requested operation {0} against {1}"),
          EmbeddedConstants.DEF_CHECK_LOG);
  public static final NimbusErrorResponseType CALLBACK_NOT_SUPPORTED =
      new NimbusErrorResponseType("NIM-021", 120,
                  Resource.getKeyVal("Server Error:  Adapter {0} doesn't support callback requests"),
                  EmbeddedConstants.DEF_CHECK_LOG);
  /**
   * Probe busy error type.
   */
  public static final NimbusErrorResponseType PROBE_IS_BUSY =
      new NimbusErrorResponseType("NIM-023", 7,
          Resource.getKeyVal("Request Error: Probe {0} on robot {1} is busy."),
          Resource.getKeyVal("Please wait and retry loading configuration later."));

  /**
   * Set once in the constructor and never reassigned, so each shared constant keeps the same
   * values.
   */
  private final String code;
  private final int nimExCode;
  private final String message;
  private final String resolution;

  /**
   * Constants, which are required for other constants.
   */
  protected static class EmbeddedConstants
  {
    /**
     * Kept in a nested class because Java initializes it on first access, so this value already
     * exists while the outer constants above are built; a plain static field declared after them
     * would still be null at that point.
     */
    public static final String DEF_CHECK_LOG = Resource.getKeyVal("Please check the log file for additional details");
  }

  /**
   * Constructor.
   *
   * @param code - error code.
   * @param nimExceptionCode - nsexception code.
   * @param message - error message.
   * @param resolution - recommended user actions for error resolution.
   */
  protected NimbusErrorResponseType(String code, int nimExceptionCode, String message, String resolution)
  {
    this.code = code;
    this.nimExCode = nimExceptionCode;
    this.message = message;
    this.resolution = resolution;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getCode()
  {
    return this.code;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public int getNimExceptionCode()
  {
    return this.nimExCode;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getMessage()
  {
    return this.message;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getResolution()
  {
    return this.resolution;
  }
}
