/*
 * JSP tag that writes one ribbon button as an HTML div when the tag ends, using the evaluated body
 * as the button text. If hasAccessPermission allows the menu value, the button is a link whose
 * frameUrl and rel attributes carry the URL and id. Otherwise it is a dimmed image with the same
 * text and no link.
 */
package com.talromex.eap.tag.ribbon;

import com.talromex.eap.tag.base.CCFTag;

public class RibbonButtonTag extends CCFTag {

	private static final long serialVersionUID = 1L;

	// 属性
	private String id = "";// 按钮ID
	private String url = "";// 点击按钮后执行的URL
	private String img = "";// 按钮的图标
	private String menu = "";// 按钮所控的权限
	private String style = "";

	@Override
	public int doEndTag() {

		StringBuffer html = new StringBuffer();
		// A tag used without body content has no BodyContent, and then the button text stays
		// empty.
		String body = "";
		if(getBodyContent() != null)
			body = getBodyContent().getString().trim();
		
		if (hasAccessPermission(menu)) {
			// An empty style leaves out the style attribute entirely rather than writing an empty
			// one.
			if("".equals(style)){
				html.append("<div class='button'>\n");
			}else{
				html.append("<div class='button' style='" + style + "'>\n");
			}
			html.append("<a id='").append(id).append("' frameUrl='")
					.append(url).append("' rel='").append(id).append("'>")
					.append("<img src='").append(img).append("'/>")
					.append(body).append("</a>\n");
		} else {
			// The denied branch always writes a style attribute: the user style comes first, then
			// fixed 30% opacity rules in three forms for different browsers.
			html.append("<div class='button' style='").append(style)
					.append(";filter: alpha(opacity=30); -moz-opacity: 0.3; opacity: 0.3;" + "'>\n");
			html.append("<img src='").append(img).append("'/>").append(body).append("\n");
		}
		html.append("</div>\n");

		print(html.toString());

		// EVAL_PAGE lets the rest of the JSP page be processed after the button.
		return EVAL_PAGE;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getImg() {
		return img;
	}

	public void setImg(String img) {
		this.img = img;
	}

	public String getMenu() {
		return menu;
	}

	public void setMenu(String menu) {
		this.menu = menu;
	}

	public void setStyle(String style) {
		this.style = style;
	}

	public String getStyle() {
		return style;
	}

}
