/*
 * Keeps a registry of Table definitions built from XML elements, stored in a static map that all
 * instances share. Each load parses an element into a Table. If the table names an index (a
 * non-empty indice), load also registers the mapping with a search indexer, and any failure there
 * is logged and swallowed so the table is still registered. get and contains look tables up by
 * name, and getDao creates a new DaoProxy on every call.
 */
package com.talromex.eap.metadata;

import com.talromex.eap.EAP;
import com.talromex.eap.index.LuceneIndexer;
import com.talromex.eap.index.SearchEngineException;
import com.talromex.eap.log.ServiceLog;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.dom4j.Element;

public class SchemaDefinitions {
	
	/**
	 * Static, so all instances see the same tables; loading another element with the same name
	 * replaces the earlier entry.
	 */
	private static final Map<String, Table> config = new HashMap<String, Table>();
	
	/**
	 * 装载索引表结构
	 */
	public void load(LuceneIndexer indexer, Element element ) throws IOException, SearchEngineException{
		Table table = new Table(element);
		if( !table.getIndice().equals("") ){
			ServiceLog.debug(new StringBuilder("Load index mapping: ").append(table.getIndice()).append(" -> ").append(table.getName()).toString());
			try {
				indexer.loadSchema(table.getIndice(), table.getName(), table);
			}catch (Exception e){
				ServiceLog.error(new StringBuilder("Failed to Load index mapping:").append(table.getName()).toString(), e);
			}
		}
		// The key is the element name, not table.getName(), so lookups must use the element name.
		config.put(element.getName(), table);
	}
	
	/**
	 * 装载索引表结构
	 */
	public void load( Element element ) throws IOException, SearchEngineException{
		// Same as the method above except that the mapping goes to EAP.search instead of a passed
		// indexer.
		Table table = new Table(element);
		if( !table.getIndice().equals("") ){
			ServiceLog.debug(new StringBuilder("Load index mapping: ").append(table.getIndice()).append(" -> ").append(table.getName()).toString());
			try {
				EAP.search.loadSchema(table.getIndice(), table.getName(), table);
			}catch (Exception e){
				ServiceLog.error(new StringBuilder("Failed to Load index mapping:").append(table.getName()).toString(), e);
			}
		}
		config.put(element.getName(), table);
	}
	
	public Table get( String table ){
		return config.get(table);
	}

	public DaoProxy getDao( String module ){
		// Returns a new proxy on every call, with module used as its datasource.
		return new DaoProxy(module);
	}
	
	/**
	 * 判断table(或view)定义是否存在
	 */
	public boolean contains( String table){
		return config.containsKey(table);
	}
}
