package com.brivedex.nimbus.client.exception;

/**
 * This class represent a base NimbusException class. This is the class that can bear an error code. Actually, it
 * only holds an error type as a value object and returns it for client code, when requested.
 * 
 */
public class NimbusException extends RuntimeException
{
  private static final long serialVersionUID = 1L;
  /**
   * Arrays are stored as passed, not copied, so the getters return the caller's own array.
   */
  private NimbusErrorResponseType type;
  private Object[] messageArgs;
  private Object[] resolutionArgs;

  /**
   * Constructor.
   * 
   * @param cause - java exception instance, which cause this extended exception.
   * @param type - error response type.
   * @param messageArgs - arguments for the message string format.
   * @param resolutionArgs - arguments for resolution text.
   */
  public NimbusException(Throwable cause, NimbusErrorResponseType type,
      Object[] messageArgs, Object[] resolutionArgs)
  {
    // Throwable(cause) sets the detail message to cause.toString(), so getMessage() does not
    // return the type's message.
    super(cause);
    this.type = type;
    this.messageArgs = messageArgs;
    this.resolutionArgs = resolutionArgs;
  }

  /**
   * Constructor.
   * 
   * @param cause - java exception instance, which cause this extended exception.
   * @param type - error response type.
   */
  public NimbusException(Throwable cause, NimbusErrorResponseType type)
  {
    // Both argument arrays stay null, not empty, so callers must check for null.
    this(cause, type, null, null);
  }

  /**
   * Returns the error type that is defined by the exception.
   * 
   * @return nimbus error response type.
   */
  public NimbusErrorResponseType getErrorResponseType()
  {
    return this.type;
  }

  /**
   * Returns the arguments for the message string format.
   * 
   * @return message arguments.
   */
  public Object[] getMessageArgs()
  {
    return messageArgs;
  }
  
  /**
   * Returns the arguments for the resolution text.
   * 
   * @return resolution arguments.
   */
  public Object[] getResolutionArgs() 
  {
    return resolutionArgs;
  }
}
