/*
 * Parses one module's schema XML stream and registers each direct child of the root element with
 * EAP.schema, passing EAP.search as the indexer. If the parser refuses to disable external
 * entities, the failure is logged and parsing still goes ahead. A malformed document is logged
 * rather than thrown, and the stream is closed in every case, with errors on close ignored.
 */
package com.talromex.eap.metadata;

import com.talromex.eap.EAP;
import com.talromex.eap.index.SearchEngineException;
import com.talromex.eap.log.ServiceLog;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

public class SchemaLoader {
	
	/**
	 * 装载schema文件到索引
	 */
	public void load( String context, String indice, InputStream in) throws IOException, SearchEngineException{
		if( in == null ) {
			ServiceLog.info( new StringBuilder("Schema.xml not exits in Module").append(context).toString());
		}
		
		Document doc;
		SAXReader reader = new SAXReader();
		// keep external entities and DTDs out of the parsed schema
		try {
			reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		} catch (SAXException e) {
			ServiceLog.error("Failed to disable external entities for schema.xml", e);
		}
		try {
			doc = reader.read(in);
			List<Element> tables= doc.getRootElement().elements();
			// Each child element is one table definition, and its element name becomes the
			// registry key.
			for( Element table: tables ){
				EAP.schema.load(EAP.search, table);
			}
		} catch (DocumentException e) {
			ServiceLog.error(new StringBuilder("Fail to read schema.xml in Module").append(context).toString());
		}finally{
			// Runs after success and after a parse failure alike, so the caller must not reuse the
			// stream.
			if(in != null)
				try{
					in.close(); 
				}catch(IOException e){}
		}
	}
}
