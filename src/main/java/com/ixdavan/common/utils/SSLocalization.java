/*
 * Parses an Android strings-style XML text and installs its string elements as runtime overrides
 * through Restring, for the locale from SSFormatters.getLocale(). It then switches Restring to
 * that locale. A parse failure is logged and installs nothing, because the map reaches Restring
 * only after the whole document has been read.
 */
package com.ixdavan.common.utils;

import dev.b3nedikt.restring.Restring;

import java.io.StringReader;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class SSLocalization {
    public static void refresh(String xmlString) {
        try {
            Map<String, String> newMap = new HashMap<String, String>();
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            // Refuse DTDs so external entities are never resolved; ignored where the parser lacks the feature
            try {
                dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            } catch (Exception e) {
            }
            DocumentBuilder db = dbf.newDocumentBuilder();
            InputSource is = new InputSource();
            is.setCharacterStream(new StringReader(xmlString));

            Document doc = db.parse(is);
            NodeList nodes = doc.getElementsByTagName("string");

            for (int i = 0; i < nodes.getLength(); i++) {
                Element element = (Element) nodes.item(i);
                String nodeName = element.getAttribute("name");
                String nodeValue = element.getTextContent();
                if (nodeValue != null) {
                    // Values of one character are kept as they are. Longer ones lose one leading
                    // and one trailing double quote, and each literal backslash-n becomes a
                    // newline. So "Hi\nthere" becomes Hi, a newline, then there, and a value of
                    // two quotes becomes empty.
                    if (nodeValue.length()>1) {
                        if (nodeValue.startsWith("\"")) {
                            nodeValue = nodeValue.substring(1);
                        }
                        if (nodeValue.endsWith("\"")) {
                            nodeValue = nodeValue.substring(0,nodeValue.length()-1);
                        }
                        nodeValue = nodeValue.replace("\\n","\n");
                    }
                }
                // A missing name attribute reads as an empty string, so elements without a name
                // are skipped, and so are values emptied above.
                if (nodeName != null && nodeName.length() > 0 && nodeValue != null && nodeValue.length() > 0) {
                    newMap.put(nodeName, nodeValue);
                }
            }

            Restring.putStrings(SSFormatters.getLocale(), newMap);
            Restring.setLocale(SSFormatters.getLocale());
        } catch (Exception e) {
            SSUtils.log("SSLocalization", "Error refresh : " + e.getMessage());
        }
    }
}
