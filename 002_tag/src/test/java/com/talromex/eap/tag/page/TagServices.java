/*
 * Registers six providers under tags/ ids. Two take their base class as it is; the others override
 * its hooks: prepare reads the request and adds query parameters or conditions, and the build
 * methods return the row and count SQL that the base class runs.
 */
package com.talromex.eap.tag.page;

import com.talromex.eap.pico.annotation.BeanService;
import com.talromex.eap.pico.annotation.LocalComponent;
import com.talromex.eap.tag.grid.GridDataProviderEx;
import com.talromex.eap.tag.grid.SerManageGridProvider;
import com.talromex.eap.tag.grid.SyncGridProvider;
import com.talromex.eap.tag.tree.DefenseAreaTreeDataProvider;
import com.talromex.eap.tag.tree.DeptTreeDataProvider;
import com.talromex.eap.tag.tree.TreeDataExProvider;
import com.talromex.eap.web.RequestContext;

/** A module's tree and grid providers, found in WEB-INF/classes by AnnotationFinder. */
public class TagServices {

	@LocalComponent(id = "tags/userDeptTree")
	public static class UserDeptTree extends DeptTreeDataProvider {
	}

	@LocalComponent(id = "tags/defenseAreaTree")
	public static class DefenseAreaTree extends DefenseAreaTreeDataProvider {
	}

	/** Structure nodes by ORG_CODE, a child being any number of characters longer. */
	@LocalComponent(id = "tags/orgTree")
	public static class OrgTree extends TreeDataExProvider {
		protected void prepare(RequestContext context) {
			// The prefix becomes a LIKE pattern for the one ? in the query. prefix=44 gives 44%,
			// which matches both 4400 and 44000100, so the test sees 4400 with 44000100 under it.
			addParameter(context.getParameter("prefix") + "%");
		}

		protected String setNodeIdFieldName() {
			return "ORG_CODE";
		}

		protected String setNodeTextFieldName() {
			return "NODE_NAME";
		}

		protected String buildQuerySQL() {
			return "select ORG_CODE, NODE_NAME from SYS_STRUCTURE_INFO where ORG_CODE like ? order by ORG_CODE";
		}
	}

	/** Vendors, the query paging itself. */
	@LocalComponent(id = "tags/vendorGridEx")
	public static class VendorGridEx extends GridDataProviderEx {
		protected void prepare(RequestContext context) {
			// This is the VENDOR_TYPE value, and the row query and the count query both use it.
			addParameter(1);
		}

		protected String buildQuerySQL(RequestContext context) {
			return buildPagedSubQuery(context, "select ID, VENDOR_NAME from VENDOR_INFO where VENDOR_TYPE = ? order by ID");
		}

		protected String buildCountSQL(RequestContext context) {
			return "select count(*) from VENDOR_INFO where VENDOR_TYPE = ?";
		}
	}

	/** Devices of a structure node; exports its page to Excel or CSV, at most "max" rows. */
	@LocalComponent(id = "tags/serManageGrid")
	public static class DeviceGrid extends SerManageGridProvider {
		{
			// This instance initializer names the export devices, so the test receives
			// filename=devices.xls and writes its Excel template as META-INF/exports/devices.xls.
			setExportFileName("devices");
		}

		protected void prepare(RequestContext context) {
			getCurNodeDeviceSqlCondition(context);
			// This is an optional cap on exported rows. A value that is not an integer makes
			// Integer.parseInt throw; with max=1 the test's export holds one device.
			if (context.getParameter("max") != null) {
				setExcelMaxExportRows(Integer.parseInt((String) context.getParameter("max")));
			}
		}

		protected String buildQuerySQL() {
			// 1=1 keeps the where clause valid whatever getOptionalStatement() adds, even nothing.
			return "select a.ID, a.DEVICE_NAME from DEVICE_INFO a where 1=1" + getOptionalStatement() + " order by a.ID";
		}

		protected String buildCountSQL() {
			return "select count(*) from DEVICE_INFO a where 1=1" + getOptionalStatement();
		}

		@BeanService(id = "export")
		public void export(RequestContext context) {
			super.export(context);
		}
	}

	@LocalComponent(id = "tags/syncGrid")
	public static class SyncGrid extends SyncGridProvider {
		protected void prepare(RequestContext context) {
			getCurNodeDeviceSqlCondition(context);
		}

		protected String buildQuerySQL() {
			// These rows carry ASSETS_CODE rather than ID, so the test's page helper falls back to
			// that column.
			return "select a.ASSETS_CODE, a.DEVICE_NAME from DEVICE_INFO a where 1=1" + getOptionalStatement() + " order by a.ID";
		}

		protected String buildCountSQL() {
			return "";
		}
	}
}
