<%@ page contentType="text/html;charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib uri="http://www.talromex.com/eap/tags" prefix="eap" %>
<!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<title>EAP tags</title>
<%-- The tags write ligerUI controls: a module's page loads jQuery and ligerUI here. --%>
<script>
function showNode(data) { window.status = data.text; }
</script>
</head>
<body>
<eap:ribbonButton id="sysManage" url="sys/manage.jsp" img="images/sys.png" menu="sysManage">系统管理</eap:ribbonButton>
<eap:ligerGrid id="vendorGrid" bean="vendor/list" pageSize="10" param="{}">
columns.push({display: '厂商', name: 'VENDOR_NAME'});
</eap:ligerGrid>
<eap:tree id="areaTree" rootName="防区" sql="select DEFENSE_CODE NODE_ID, DEFENSE_NAME NODE_NAME from DEFENSE_AREA" levelWidth="2" nodeWidth="200" onSelect="showNode"/>
<eap:deptTree id="deptTree" nodeWidth="200" onNodeSelect="showNode"/>
<eap:deptVideoTree id="videoTree" nodeWidth="200" onNodeSelect="showNode"/>
<eap:deptTreeComboBox id="org" style="width:200px"/>
</body>
</html>
