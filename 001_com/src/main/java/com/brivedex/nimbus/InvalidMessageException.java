/*
 * A NimException that always carries code 3 and the caller's message.
 */
package com.brivedex.nimbus;

public class InvalidMessageException extends NimException
{ 
    public InvalidMessageException(String msg)
    {
        super(3, msg);
    }
}
