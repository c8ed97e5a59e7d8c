/*
 * Holds the @LocalComponent classes of the test web app: a grid provider, a topology tree
 * provider, and a component whose one service always throws. ServiceCallTest calls them through
 * /rest/v6.
 */
package com.talromex.eap.tag.controller;

import com.talromex.eap.pico.annotation.BeanService;
import com.talromex.eap.pico.annotation.LocalComponent;
import com.talromex.eap.pico.annotation.QueryService;
import com.talromex.eap.tag.grid.GridDataProvider;
import com.talromex.eap.tag.tree.TopologyDataProvider;
import com.talromex.eap.web.RequestContext;

/** Annotated services of a module, found in WEB-INF/classes by AnnotationFinder. */
public class SampleServices {

	@LocalComponent(id = "sample/vendorGrid")
	public static class VendorGrid extends GridDataProvider {
		protected void prepare(RequestContext context) {
			// Binds 1 to the VENDOR_TYPE placeholder of the query.
			addParameter(1);
		}

		protected String buildQuerySQL() {
			return "select ID, VENDOR_NAME from VENDOR_INFO where VENDOR_TYPE = ? order by ID";
		}

		protected String buildCountSQL() {
			// The count SQL is empty; the grid test still expects a Total of 2.
			return "";
		}
	}

	/** A topology provider is a tree provider too: it answers getData and getXML. */
	@LocalComponent(id = "sample/deptTree")
	public static class DeptTree extends TopologyDataProvider {
		protected void prepare(RequestContext context) {
		}

		protected String setNodeIdFieldName() {
			return "DEPT_CODE";
		}

		protected String setNodeTextFieldName() {
			return "DEPT_NAME";
		}

		protected String buildQuerySQL() {
			return "select DEPT_CODE, DEPT_NAME from SYS_DEPT order by DEPT_CODE";
		}
	}

	@LocalComponent(id = "sample/broken")
	public static class Broken {
		/**
		 * AnnotationFinder registers this as "sample/broken/fail" and copies the description and
		 * since onto its definition.
		 */
		@BeanService(id = "fail", description = "always fails", since = "1.0")
		public void fail(RequestContext context) {
			// This is thrown inside the reflective call; BeanServiceProxy records the cause, so
			// the answered message contains this text.
			throw new IllegalStateException("broken on purpose");
		}
	}
}
