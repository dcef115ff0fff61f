package com.brivedex.nimbus.client.exception;

/**
 * Interface of all error types.
 * 
 * @see com.brivedex.nimbus.client.exception.NimbusErrorResponseType
 */
public interface INimbusErrorResponseType
{
  /**
   * Returns the error code.
   * @return error code string.
   */
  String getCode();

  /**
   * Returns the nsexceptionX code.
   * @return nsexception X code.
   */
  int getNimExceptionCode();

  /**
   * Returns the error message.
   * 
   * @return error message.
   */
  String getMessage();

  /**
   * Returns the resolution (recommended user actions for error resolution).
   * 
   * @return recommended user actions.
   */
  String getResolution();
}
