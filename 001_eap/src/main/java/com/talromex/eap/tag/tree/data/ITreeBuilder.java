/*
 * Builds tree JSON from a named datasource, either whole or as one node's children.
 */
package com.talromex.eap.tag.tree.data;

import org.json.simple.JSONArray;

public interface ITreeBuilder
{
  public JSONArray buildTree(String dsName);
  
  public JSONArray getChildNodeById(String dsName, String nodeId);
}
