/*
 * Hooks a web module into the platform at deploy and undeploy time. Startup registers annotated
 * components, loads table definitions from /META-INF/schema.xml, marks the module deployed, loads
 * its dictionary cache and registers four built-in download and upload services. Shutdown
 * unregisters the components and marks the module undeployed.
 */
package com.talromex.eap.tag.controller;

import com.talromex.eap.EAP;
import com.talromex.eap.core.app.AppHandle;
import com.talromex.eap.dict.DictionaryCacheManager;
import com.talromex.eap.impexp.ExcelImportEntrance;
import com.talromex.eap.tag.impexp.JxlsTemplateDownloadService;
import com.talromex.eap.tag.impexp.TempFileDownloadService;
import com.talromex.eap.tag.impexp.UploadProgressProvider;

import java.io.InputStream;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

public class InitailizeContextListener implements ServletContextListener {

	public void contextDestroyed(ServletContextEvent event) {
		new AnnotationFinder().findAndUnregisterComponent(event.getServletContext());
		// The module name is the context path without its leading slash, so "/app" is recorded as
		// "app".
		AppHandle.setUndeployed(event.getServletContext().getContextPath().replaceFirst("^/", ""));
	}

	public void contextInitialized(ServletContextEvent event) {
		new AnnotationFinder().findAndRegisterComponent(event.getServletContext());
		// A missing file gives a null stream, which SchemaDefinition.load logs and skips.
		InputStream in = event.getServletContext().getResourceAsStream("/META-INF/schema.xml");
		new SchemaDefinition().load(event.getServletContext().getContextPath(), in);
		AppHandle.setDeployed(event.getServletContext().getContextPath().replaceFirst("^/", ""));
		DictionaryCacheManager.load(event.getServletContext());
		
		//注册内置服务
		EAP.bean.register("download/jxls", JxlsTemplateDownloadService.class);
		EAP.bean.register("download/temp", TempFileDownloadService.class);
		EAP.bean.register("upload/jxls", ExcelImportEntrance.class);
		EAP.bean.register("upload/getProgess", UploadProgressProvider.class);
	}

}
