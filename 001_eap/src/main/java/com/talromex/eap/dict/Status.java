/*
 * Integer status constants in two groups: CMS_ codes 0 to 3, and SMP_ codes 0 for exists and 1 for
 * deleted.
 */
package com.talromex.eap.dict;

public class Status {
    public static final int CMS_REG_OK = 1;
    public static final int CMS_ADD_WAIT = 0;
    public static final int CMS_MOD_WAIT = 2;
    public static final int CMS_DELnADD_WAIT = 3;

    public static final int SMP_DELETED = 1;
    public static final int SMP_EXISTS = 0;
}
