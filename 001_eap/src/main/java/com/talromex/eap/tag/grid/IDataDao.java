/*
 * Contract for reading rows one page at a time or all at once.
 */
package com.talromex.eap.tag.grid;

import java.util.List;

public interface IDataDao {
    public List getDataByPage(int page, int pagesize);
    
    public List getData();
}
