/*
 * Empty marker interface; implementers have no methods to provide.
 */
package com.talromex.eap.dict.model;

public interface ModelObj {
}
