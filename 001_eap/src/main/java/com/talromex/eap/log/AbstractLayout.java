/*
 * Base log4j layout that supplies subclasses with a shared timestamp format and a header string.
 */
package com.talromex.eap.log;

import java.text.DateFormat;
import java.text.SimpleDateFormat;

import org.apache.log4j.Layout;

public abstract class AbstractLayout extends Layout {

    protected static final DateFormat dateFormat = new SimpleDateFormat("yyMMdd HH:mm:ss,SSS");

    private String header = "";

    public void setHeader(String header) {
        // A null header is ignored, so getHeader never returns null.
        if (header == null) {
            return;
        }
        this.header = header;
    }

    @Override
    public String getHeader() {
        return header;
    }

}
