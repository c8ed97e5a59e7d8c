package com.talromex.eap.index.es;

/**
 * Indexer of the big data (face feature) cluster: ip may list several hosts separated by commas,
 * all on the same port.
 */
public class BigDataElasticSearchIndexer extends ElasticSearchIndexer {

	public BigDataElasticSearchIndexer(String ip, String port, String cluster) {
		// An empty port passes ip unchanged, so hosts without a port use 9300.
		super(servers(ip, port), "", cluster);
	}
}
