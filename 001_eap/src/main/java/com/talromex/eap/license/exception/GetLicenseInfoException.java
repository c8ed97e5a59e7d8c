/*
 * Checked exception carrying only a message, for failures getting license information.
 */
package com.talromex.eap.license.exception;

/**
 * 获取license信息的异常
 */
public class GetLicenseInfoException extends Exception {

    public GetLicenseInfoException(String msg) {
        super(msg);
    }
}
