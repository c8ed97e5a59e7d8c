/*
 * Carries the data of one tree node and writes it as a JSON object for the tree widget. The
 * constructor fixes id, pid, text and indexnum; the other properties are set afterwards through
 * setters, and toJSONString reads all of them at once. In that output the key order is fixed, the
 * three flags and indexnum are always present, and every text property and the children array
 * appear only when not null. Child nodes inside the children array are written through their own
 * toJSONString, since json-simple renders JSONAware values that way.
 */
package com.talromex.eap.tag.tree.data;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.simple.JSONObject;

/**
 * A node of the organisation structure tree (SysStructureModeTreeBuilder): a structure node, or a
 * video point under one. Written as a JSON object of its bean properties; unset (null) properties
 * are left out.
 */
public class SysStructureModeTreeNode extends CommonTreeNode {

	/**
	 * Parent node id; a root built with a null pid has no pid key in the JSON.
	 */
	private String pid;
	/** node level for structure nodes, position among siblings for video points */
	private int indexnum;
	private boolean complete;
	/**
	 * Set on its own and not derived from the children array, so it can differ from whether
	 * children are present.
	 */
	private boolean hasChildren;
	private boolean isexpand;
	private String orgCode;
	private String nodeFlag;
	private String nodeType;
	private String parentNodeType;
	private String clientX;
	private String clientY;
	private String baseType;
	private String isused;
	private String netFlag;
	private String isValid;

	public SysStructureModeTreeNode(String id, String pid, String text, int indexnum) {
		super(id, text);
		this.pid = pid;
		this.indexnum = indexnum;
	}

	public String getPid() {
		return pid;
	}

	public int getIndexnum() {
		return indexnum;
	}

	public boolean isComplete() {
		return complete;
	}

	public void setComplete(boolean complete) {
		this.complete = complete;
	}

	public boolean isHasChildren() {
		return hasChildren;
	}

	public void setHasChildren(boolean hasChildren) {
		this.hasChildren = hasChildren;
	}

	public boolean isIsexpand() {
		return isexpand;
	}

	public void setIsexpand(boolean isexpand) {
		this.isexpand = isexpand;
	}

	public String getOrgCode() {
		return orgCode;
	}

	public void setOrgCode(String orgCode) {
		this.orgCode = orgCode;
	}

	public String getNodeFlag() {
		return nodeFlag;
	}

	public void setNodeFlag(String nodeFlag) {
		this.nodeFlag = nodeFlag;
	}

	public String getNodeType() {
		return nodeType;
	}

	public void setNodeType(String nodeType) {
		this.nodeType = nodeType;
	}

	public String getParentNodeType() {
		return parentNodeType;
	}

	public void setParentNodeType(String parentNodeType) {
		this.parentNodeType = parentNodeType;
	}

	public String getClientX() {
		return clientX;
	}

	public void setClientX(String clientX) {
		this.clientX = clientX;
	}

	public String getClientY() {
		return clientY;
	}

	public void setClientY(String clientY) {
		this.clientY = clientY;
	}

	public String getBaseType() {
		return baseType;
	}

	public void setBaseType(String baseType) {
		this.baseType = baseType;
	}

	public String getIsused() {
		return isused;
	}

	public void setIsused(String isused) {
		this.isused = isused;
	}

	public String getNetFlag() {
		return netFlag;
	}

	public void setNetFlag(String netFlag) {
		this.netFlag = netFlag;
	}

	public String getIsValid() {
		return isValid;
	}

	public void setIsValid(String isValid) {
		this.isValid = isValid;
	}

	/**
	 * Example: id "1", null pid, text "A", indexnum 0 and nothing else set gives
	 * {"id":"1","text":"A","indexnum":0,"complete":false,"hasChildren":false,"isexpand":false}.
	 */
	@Override
	public String toJSONString() {
		Map<String, Object> map = new LinkedHashMap<String, Object>();
		put(map, "id", getId());
		put(map, "pid", pid);
		put(map, "text", getText());
		// Primitives are put directly, so an unset indexnum shows as 0 and unset flags as false
		// rather than being left out.
		map.put("indexnum", indexnum);
		map.put("complete", complete);
		map.put("hasChildren", hasChildren);
		map.put("isexpand", isexpand);
		put(map, "orgCode", orgCode);
		put(map, "nodeFlag", nodeFlag);
		put(map, "nodeType", nodeType);
		put(map, "parentNodeType", parentNodeType);
		put(map, "clientX", clientX);
		put(map, "clientY", clientY);
		put(map, "baseType", baseType);
		put(map, "isused", isused);
		put(map, "netFlag", netFlag);
		put(map, "isValid", isValid);
		// Read through the base getter; a node whose children were never set has no children key
		// at all.
		put(map, "children", getChildren());
		return JSONObject.toJSONString(map);
	}

	/**
	 * Only null is skipped; an empty string is still written as a key with "" as its value.
	 */
	private static void put(Map<String, Object> map, String key, Object value) {
		if (value != null)
			map.put(key, value);
	}
}
