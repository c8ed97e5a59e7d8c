/*
 * Serves the tree from TreeDataProvider.getData as a flat XML graph. A depth-first walk over each
 * root's ChildNodes emits one node element for each tree node and one arc element for each
 * parent-child link. All node elements are written before all arc elements inside a single graph
 * element, with id and text values XML-escaped.
 */
package com.talromex.eap.tag.tree;

import com.talromex.eap.pico.annotation.BeanService;
import com.talromex.eap.web.RequestContext;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;

public abstract class TopologyDataProvider extends TreeDataProvider {
    @BeanService(id = "getXML", type = "remote")
    public void getXMLData(RequestContext context) throws IOException {
        // Check boxes are not requested, since the graph carries only id, text and level.
        List<Map<String, Object>> data = getData(context, false);
        List<String> nodes = new ArrayList<String>();
        List<String> arcs = new ArrayList<String>();

        for (Map item : data) {
            createXMLNode(null, item, nodes, arcs, 0);
        }


        context.getHttpResponse().setContentType("text/xml;charset=UTF-8");
        PrintWriter pw = context.getHttpResponse().getWriter();
        pw.write("<graph>");
        pw.write(StringUtils.join(nodes, ""));

        pw.write(StringUtils.join(arcs, ""));
        pw.write("</graph>");
        pw.flush();
        pw.close();
    }

    protected void createXMLNode(Map<String, Object> parent, Map<String, Object> node, List<String> nodes, List<String> arcs, int level) {
        nodes.add(createNode(node, level));

        if (parent != null) {
            // Arc ids are the number of arcs already emitted, so they run 0, 1, 2 in walk order.
            // Roots get no arc.
            arcs.add(createArc(arcs.size(), parent, node, level));
        }

        // Relies on every node having ChildNodes either absent or a list of maps; the null check
        // covers nodes with no list.
        List<Map<String, Object>> children = (List<Map<String, Object>>) node.get("ChildNodes");

        if (children != null) {
            for (Map<String, Object> child : children) {
                createXMLNode(node, child, nodes, arcs, level + 1);
            }
        }
    }

    protected String createNode(Map<String, Object> node, int level) {
        return new StringBuilder("<node id='").append(xmlAttr(node.get("id"))).append("' text='")
                .append(xmlAttr(node.get("text"))).append("' level='").append(level).append("'/>")
                .toString();
    }

    private static String xmlAttr(Object value) {
        // String.valueOf turns a missing id or text into the text "null" before escaping.
        return StringEscapeUtils.escapeXml(String.valueOf(value));
    }

    protected String createArc(int id, Map<String, Object> parent, Map<String, Object> node, int level) {
        return new StringBuilder("<arc id='").append(id).append("' source='")
                .append(xmlAttr(parent.get("id"))).append("' destination='").append(xmlAttr(node.get("id")))
                .append("'/>").toString();
    }
}
