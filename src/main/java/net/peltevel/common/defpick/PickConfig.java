/*
 * Turns a pick-definition XML element into display settings plus a template list of ItemFields,
 * and stamps out blank PickDataBean rows from that template. parsePickConfig reads the root
 * attributes first and then sends each Edit child to parsePickEditConfig and each List child to a
 * ListConfig. The order matters because the Count handling in the Edit pass checks selectMethod,
 * which only the root attributes can change. getPickDataBean then copies the template fields with
 * their values cleared for each new row.
 */
package net.peltevel.common.defpick;

import android.graphics.Color;

import java.util.ArrayList;

import net.peltevel.common.DataUtil;
import net.peltevel.common.def.ListConfig;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class PickConfig {

    /**
     * Select means rows are edited through the item editor, and Count means only a quantity is
     * entered; PickEditList branches on this when a row's edit icon is tapped.
     */
    public static enum PickMethod {Select, Count};

    protected PickMethod selectMethod = PickMethod.Select;  // 记录填入方法：Select为选择方式录入，Count为数量设置方式录入
    protected int cellViewY = 90;
    /**
     * Top offset, in dip, of each row's edit icon in PickEditList; the listEditY attribute can
     * override it.
     */
    protected int listEditY = 75;
    /**
     * This stays -1 unless the method is Count and an Edit child named Count is parsed.
     */
    protected int numberDataIndex = -1; // 数量所在ItemField的位置，取决于XML中的配置项
    protected int maxNumberDataIndex = -1; // 最大数量所在的位置
    /**
     * Template fields, kept in the document order of the Edit children.
     */
    private ArrayList<ItemField> items = new ArrayList<>();
    private ListConfig pickListConfig = null;

    public void add(ItemField item) {
        items.add(item);
    }

    /**
     * Each template field is copied and its value set to "", so every bean starts blank and never
     * shares field objects with the template. A copy that returns null is skipped, which leaves
     * the bean with fewer fields than the template.
     */
    public PickDataBean getPickDataBean() {
        PickDataBean result = new PickDataBean();
        for (int i=0;i<items.size();i++) {
            ItemField field = items.get(i).copy();
            if (field != null) {
                field.setValue("");
                result.add(field);
            }
        }
        return result;
    }

    /**
     * Fields accumulate in items, so a second call appends another full set after the first.
     */
    public void parsePickConfig(Element rootNode) {
        NamedNodeMap at = rootNode.getAttributes();

        if(at != null) {
            int atLength = at.getLength();

            for (int j=0;j<atLength;j++) {
                Node _item = at.item(j);
                String nodeName = _item.getNodeName();
                String nodeValue = _item.getNodeValue();

                // Empty or missing values are skipped, so the defaults in the field initialisers
                // stay in effect.
                if ( nodeValue == null || "".equals(nodeValue)) {
                    continue;
                }

                if ("method".equals(nodeName)) {
                    // Only the exact value "2" selects Count; any other value, such as "1", leaves
                    // Select.
                    if ("2".equals(nodeValue)) {
                        selectMethod = PickMethod.Count;
                    }
                } else if ("cellViewY".equals(nodeName)) {
                    // A non-integer value such as "90px" is ignored, which keeps the default.
                    if (DataUtil.isInteger(nodeValue)) {
                        cellViewY = Integer.parseInt(nodeValue);
                    }
                } else if ("listEditY".equals(nodeName)) {
                    if (DataUtil.isInteger(nodeValue)) {
                        listEditY = Integer.parseInt(nodeValue);
                    }
                } else if ("maxNumIdx".equals(nodeName)) {
                    if (DataUtil.isInteger(nodeValue)) {
                        maxNumberDataIndex = Integer.parseInt(nodeValue);
                    }
                }
            }
        }

        NodeList nl = rootNode.getChildNodes();
        for (int i=0; i<nl.getLength(); i++) {
            Node node = nl.item(i);
            // Whitespace text and other non-element nodes are skipped, as are element names other
            // than Edit and List. If there are several List elements, the last one wins.
            if(node.getNodeType() == Node.ELEMENT_NODE){
                String name = node.getNodeName();
                if ("Edit".equals(name)) {
                    parsePickEditConfig((Element) node);
                }
                else if ("List".equals(name)) {
                    parsePickListConfig((Element) node);
                }
            }
        }
    }

    /**
     * Each child element becomes one field, titled by the text of its first child. Its attributes
     * set the flags and format, and only the element name Count is treated specially.
     */
    private void parsePickEditConfig(Element rootNode) {
        NodeList nl = rootNode.getChildNodes();

        for (int i=0; i<nl.getLength(); i++) {
            Node node = nl.item(i);
            if(node.getNodeType() == Node.ELEMENT_NODE){
                Node child = node.getFirstChild();
                String name = node.getNodeName();
                String titleName = "";
                // An empty element has no first child, so its title stays "".
                if ( child != null )
                    titleName = child.getNodeValue();

                ItemField item = new ItemField();
                item.setTitleName(titleName);

                NamedNodeMap at = node.getAttributes();
                if(at != null) {
                    int atLength = at.getLength();

                    for (int j=0;j<atLength;j++) {
                        Node _item = at.item(j);
                        String nodeName = _item.getNodeName();
                        String nodeValue = _item.getNodeValue();

                        if ( nodeValue == null || "".equals(nodeValue)) {
                            continue;
                        }

                        // The edit, hidden and post flags are only turned on by the exact string
                        // "true"; any other value leaves the ItemField default.
                        if ("edit".equals(nodeName)) {
                            if ("true".equals(nodeValue)) {
                                item.setEditable(true);
                            }
                        }else if ("hidden".equals(nodeName)) {
                            if ("true".equals(nodeValue)) {
                                item.setHidden(true);
                            }
                        } else if ("ctype".equals(nodeName)) {
                            // Only "memo" is recognised for ctype, and any other value leaves the
                            // default control type.
                            if ("memo".equals(nodeValue)) {
                                item.setControlType(ControlType.Memo);
                            }
                        }
                        else if ("ftype".equals(nodeName)) {
                            item.setFieldType(getFieldType(nodeValue));
                        } else if ("dataIndex".equals(nodeName)) {
                            // A non-numeric dataIndex is swallowed, so the field keeps its default
                            // index.
                            try {
                                item.setDataIndex(Integer.parseInt(nodeValue));
                            } catch (Exception e) { }
                        } else if ("icon".equals(nodeName)) {
                            item.setIconId(nodeValue);
                        } else if ("fontColor".equals(nodeName)) {
                            try {
                                // parseColor serves only as validation: an unknown colour throws,
                                // and fontColor is then never set. On success the original string
                                // is stored, not the parsed int.
                                Color.parseColor(nodeValue);
                                item.setFontColor(nodeValue);
                            } catch (Exception e) {
                            }
                        } else if ("fontSize".equals(nodeName)) {
                            if (DataUtil.isInteger(nodeValue))
                                item.setFontSize(Integer.parseInt(nodeValue));
                        } else if ("none".equals(nodeName)) {
                            item.setNoneValue(nodeValue);
                        } else if ("post".equals(nodeName)) {
                            if ("true".equals(nodeValue)) {
                                item.setPostData(true);
                            }
                        }
                    }
                }

                // In Select mode a Count element is an ordinary field. In Count mode it becomes
                // the quantity input: it is forced editable and Integer-typed, gets a default
                // title if its own is blank, and its dataIndex is recorded in numberDataIndex.
                if ("Count".equals(name) && selectMethod == PickMethod.Count) {
                    if (DataUtil.isBlankStr(titleName)) {
                        item.setTitleName("数量");
                    }
                    numberDataIndex = item.getDataIndex();
                    item.isNumberInput = true;
                    item.setEditable(true);
                    item.setFieldType(FieldType.Integer);
                }

                // Every element child is added, including the Count field.
                add(item);
            }
        }
    }

    /**
     * Matching ignores case, so "DATE" gives Date, while an unknown value such as "bool" falls
     * back to Text.
     */
    private FieldType getFieldType(String value) {
        if ("text".equalsIgnoreCase(value)) {
            return FieldType.Text;
        } else if ("integer".equalsIgnoreCase(value)) {
            return FieldType.Integer;
        } else if ("numeric".equalsIgnoreCase(value)) {
            return FieldType.Numeric;
        } else if ("date".equalsIgnoreCase(value)) {
            return FieldType.Date;
        } else if ("datetime".equalsIgnoreCase(value)) {
            return FieldType.Datetime;
        }
        return FieldType.Text;
    }

    /**
     * This is null until a List child has been parsed.
     */
    public ListConfig getPickListConfig() {
        return pickListConfig;
    }

    /**
     * A fresh ListConfig replaces any earlier one instead of merging with it.
     */
    private void parsePickListConfig(Element rootNode) {
        ListConfig config = new ListConfig();
        config.parseRootNode(rootNode);
        pickListConfig = config;
    }
}
