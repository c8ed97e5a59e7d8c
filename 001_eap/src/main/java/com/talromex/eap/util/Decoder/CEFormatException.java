/*
 * Checked IOException subtype that only passes its message to the IOException constructor.
 */
package com.talromex.eap.util.Decoder;

import java.io.IOException;

public class CEFormatException extends IOException
{ 
  public CEFormatException(String message)
  {
    super(message);
  }
}
