/*
 * Computes the value stored for one named column from the current ResultSet row.
 */
package com.talromex.eap.jdbc;

import java.sql.ResultSet;
import java.sql.SQLException;

public interface IFieldRender {
	
	public Object render(String column, ResultSet rs) throws SQLException ;
	
}
