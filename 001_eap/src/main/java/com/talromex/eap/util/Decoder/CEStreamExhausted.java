/*
 * Checked IOException subtype with no fields, message or constructors of its own.
 */
package com.talromex.eap.util.Decoder;

import java.io.IOException;

public class CEStreamExhausted extends IOException 
{
}
