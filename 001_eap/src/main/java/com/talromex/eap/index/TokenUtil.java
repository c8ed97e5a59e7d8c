/*
 * Provides two text helpers: one strips a fixed set of stop characters from a string, the other
 * splits a sentence into comma-terminated tokens with a shared Jcseg analyzer. contains and
 * omitStopword work together as the character filter. split follows the Lucene token-stream
 * protocol of reset, increment and close. main only prints one filtered sample repeatedly.
 */
package com.talromex.eap.index;

import java.io.IOException;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.tokenattributes.CharTermAttribute;
import org.lionsoul.jcseg.analyzer.v5x.JcsegAnalyzer5X;

public class TokenUtil {
	/**
	 * The characters removed by omitStopword are space, '<', '>', '/' and backslash; other
	 * whitespace such as tabs is kept.
	 */
	private static String stopwords = " <>/\\";
	/**
	 * A single analyzer serves the whole class, and Lucene reuses token streams per thread. Each
	 * stream must therefore be closed before the next tokenStream call on that thread, which split
	 * does in finally.
	 */
	private static Analyzer analyzer = new JcsegAnalyzer5X(2);
	
	/**
	 * Scans the stopword string linearly and returns true when ch equals any of its characters.
	 */
	public static boolean contains(char ch) {
		char chStopword;
        int i = 0;
        for (i =0; i < stopwords.length(); i++) {
            chStopword = stopwords.charAt(i);
            if (chStopword == ch) return true;
        }
        return false;
    }

    /**
     * Returns text with every stopword character removed, e.g. "a b/c" becomes "abc"; null input
     * throws NullPointerException.
     */
    public static String omitStopword( String text) {
        StringBuffer sb = new StringBuffer();
        for(int i = 0; i<text.length(); i++){
            if (!(contains(text.charAt(i)))) sb.append(text.charAt(i));
        }
        return sb.toString();
    }
    
    public static String split(String sentence){
		TokenStream ts = null;
		try {
			ts = analyzer.tokenStream("text", sentence);
			ts.reset(); // Resets this stream to the beginning. (Required)
			// The same attribute object is overwritten by each incrementToken call, so its text is
			// read inside the loop.
			CharTermAttribute termAtt = ts.getAttribute(CharTermAttribute.class);
			StringBuffer terms = new StringBuffer();
			for(boolean hasnext = ts.incrementToken();hasnext;hasnext=ts.incrementToken()){
				// Each term is followed by a comma, so tokens "a" and "b" give "a,b,", and a
				// sentence with no tokens gives "".
				terms.append(termAtt.toString()).append(",");
			}
			return terms.toString();
		} catch (Exception e) {
			// Any failure while tokenizing returns the input unchanged, so callers get the raw
			// sentence instead of an exception.
			return sentence;
		} finally {
			if (ts != null) {
				try {
					// Close failures are ignored so that they never replace the value already
					// returned.
					ts.close();// Releases resources associated with this stream.
				} catch (IOException e) {
				}
			}
		}
    }
    
    public static void main(String[] args){
    	for(int i=0;i<15;i++){
    		System.out.println(omitStopword("em张三报在花东镇竹湖村标顺商场门前被两名男子（2人均瘦身材，约30岁，一名男子身高约170CM，短发，身穿绿白间条上衣，另一名男子身高167CM，短发，身穿白色T恤）驾驶一辆男装摩托车（车牌，特征等不详，摩托后座载有一个蓝色菜篮）以购买矿泉手.，风扇为名分散张三的注意力，趁其不备抢走其小孩手上的白色苹果5S手机一台（13800000000）后驾驶摩托车逃走"));
    	}
    }
}
