package com.talromex.eap.index.es;

/**
 * Indexer of the SSD big data cluster: ip may list several hosts separated by commas,
 * all on the same port.
 */
public class SSDBigDataElasticSearchIndexer extends ElasticSearchIndexer {

	public SSDBigDataElasticSearchIndexer(String ip, String port, String cluster) {
		// An empty port passes ip unchanged, so hosts without a port use 9300.
		super(servers(ip, port), "", cluster);
	}
}
