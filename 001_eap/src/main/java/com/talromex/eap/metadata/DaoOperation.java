/*
 * Kinds of DAO operation; audit records name only insert, update and delete.
 */
package com.talromex.eap.metadata;

public enum DaoOperation {
    insert,
    update,
    delete,
    select
}
