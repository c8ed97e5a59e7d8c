package com.talromex.eap.tag.tree.data;

import org.json.simple.JSONArray;

public abstract interface ITreeBuilder
{
  public abstract JSONArray buildTree(String paramString);
  
  public abstract JSONArray getChildNodeById(String paramString1, String paramString2);
}
