package com.talromex.eap.index.es;

/**
 * Indexer of the hot data cluster: ip may list several hosts separated by commas,
 * all on the same port.
 */
public class HotBigDataElasticSearchIndexer extends ElasticSearchIndexer {

	public HotBigDataElasticSearchIndexer(String ip, String port, String cluster) {
		// An empty port passes ip unchanged, so hosts without a port use 9300.
		super(servers(ip, port), "", cluster);
	}
}
