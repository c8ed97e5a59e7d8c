/*
 * Holds the log4j settings shared by every EapLog. load reads the given file into them once, and
 * later calls return early while any property is present.
 */
package com.talromex.eap.log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

class LogProperties {

    final static Properties properties = new Properties();

    static void load(@SuppressWarnings("rawtypes") Class clazz, String file) {
        InputStream in = null;
        try {
            if (properties.size() > 0)
                return;

            Properties prop = new Properties();

            File propFile = new File(file);
            in = new FileInputStream(propFile);

            prop.load(in);
            properties.putAll(prop);

        } catch (IOException e) {
            // A missing or unreadable file is only printed, which leaves the properties empty so a
            // later call tries again.
            e.printStackTrace();
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                }
            }
        }
    }
}
