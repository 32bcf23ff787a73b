/*
 * Turns a server reply in the r/c XML layout into a list of string rows, and can also copy the
 * root element's attributes into a map the caller passes in. The one-argument overload just
 * delegates with a null map. Parsing uses a DOM builder whose error handler rethrows every error,
 * so malformed input ends in an exception rather than a partial list. Rows are read only from
 * direct children of the root, and columns only from direct children of each row.
 */
package net.peltevel.common;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

/**
 * 解析服务器返回的XML数据。格式：
 * <pre>
 * &lt;data 参数名="参数值"&gt;
 *   &lt;r&gt;&lt;c&gt;第1列&lt;/c&gt;&lt;c&gt;第2列&lt;/c&gt;&lt;/r&gt;   一个r为一行，一个c为一列
 * &lt;/data&gt;
 * </pre>
 * 根元素的属性为参数；只有&lt;head&gt;代码&lt;/head&gt;时没有数据行。
 */
public class XmlParser {
    /**
     * Both names are matched exactly and case-sensitively against the node names of direct
     * children only.
     */
    private static final String ROW = "r";
    private static final String COLUMN = "c";

    /**
     * 返回数据行，每行为各列文字(空列为"")。空内容返回空列表，格式错误抛出异常。
     */
    public static ArrayList<String[]> readXmlData(String xml) throws Exception {
        // A null map means the root attributes are not collected at all.
        return readXmlData(xml, null);
    }

    /**
     * 同readXmlData(String)，另把根元素的属性放入params。
     */
    public static ArrayList<String[]> readXmlData(String xml, HashMap<String, String> params) throws Exception {
        ArrayList<String[]> list = new ArrayList<String[]>();
        // Null, empty or whitespace-only input returns the new empty list before any parsing, and
        // params is left untouched.
        if (xml == null || xml.trim().length() == 0) {
            return list;
        }

        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        // 禁止DOCTYPE声明，防止外部实体注入（不支持该特性的解析器忽略）
        try {
            f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        } catch (Exception ex) {}
        DocumentBuilder builder = f.newDocumentBuilder();
        // 格式错误只抛出异常，不输出到控制台
        builder.setErrorHandler(new ErrorHandler() {
            public void warning(SAXParseException e) {
            }

            // Rethrowing here makes builder.parse fail with the SAXParseException for recoverable
            // errors too, while warnings are dropped silently.
            public void error(SAXParseException e) throws SAXException {
                throw e;
            }

            public void fatalError(SAXParseException e) throws SAXException {
                throw e;
            }
        });
        Document doc = builder.parse(new InputSource(new StringReader(xml)));
        Element root = doc.getDocumentElement();

        // Attributes are copied before the head check, so a head-only reply still fills params;
        // keys already in the map are overwritten.
        if (params != null) {
            NamedNodeMap attributes = root.getAttributes();
            for (int i = 0; i < attributes.getLength(); i++) {
                Node attr = attributes.item(i);
                params.put(attr.getNodeName(), attr.getNodeValue());
            }
        }

        // <head>代码</head> 没有数据行
        if ("head".equals(root.getNodeName())) {
            return list;
        }

        // Whitespace text and elements not named r are skipped. Example: <data
        // n="2"><r><c>a</c><c/></r><x/></data> gives params {n=2} and one row ["a", ""].
        for (Node row = root.getFirstChild(); row != null; row = row.getNextSibling()) {
            if (row.getNodeType() != Node.ELEMENT_NODE || !ROW.equals(row.getNodeName())) continue;
            ArrayList<String> columns = new ArrayList<String>();
            for (Node col = row.getFirstChild(); col != null; col = col.getNextSibling()) {
                if (col.getNodeType() != Node.ELEMENT_NODE || !COLUMN.equals(col.getNodeName())) continue;
                // getTextContent joins the text of all descendants, so markup nested inside a c is
                // flattened to its plain text.
                String text = col.getTextContent();
                columns.add(text == null ? "" : text);
            }
            // Rows may differ in length; a row with no c children adds an empty array, not null.
            list.add(columns.toArray(new String[columns.size()]));
        }
        return list;
    }
}
