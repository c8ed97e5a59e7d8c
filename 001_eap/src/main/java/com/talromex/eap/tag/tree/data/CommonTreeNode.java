package com.talromex.eap.tag.tree.data;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.simple.JSONArray;
import org.json.simple.JSONAware;
import org.json.simple.JSONObject;

/**
 * A node of the generic code tree (CommonTreeBuilder). Written as {"id","text","children"};
 * children is left out while the node has none.
 */
public class CommonTreeNode implements JSONAware {

	private String id;
	private String text;
	private JSONArray children;

	public CommonTreeNode(String id, String text) {
		this.id = id;
		this.text = text;
	}

	public String getId() {
		return id;
	}

	public String getText() {
		return text;
	}

	public JSONArray getChildren() {
		return children;
	}

	public void setChildren(JSONArray children) {
		this.children = children;
	}

	@Override
	public String toJSONString() {
		// LinkedHashMap keeps the keys in the order id, text, children in the JSON text.
		Map<String, Object> map = new LinkedHashMap<String, Object>();
		map.put("id", id);
		map.put("text", text);
		// A leaf has no children key at all, rather than an empty array.
		if (children != null)
			map.put("children", children);
		return JSONObject.toJSONString(map);
	}
}
