/*
 * Contract for segmenting a sentence into words, returned as one string.
 */
package com.talromex.eap.index;

public interface WordSegment {
	public String split(String sentence);
}
