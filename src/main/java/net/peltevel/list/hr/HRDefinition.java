/*
 * Turns a fixed table of HR request types into definition objects. getHRDefinition copies one row,
 * chosen by index, into a new instance. The title, view title and add title all take the row's
 * first column. Out-of-range indexes return null, and an empty column gives an empty string, as
 * with the add template and labels of the second row.
 */
package net.peltevel.list.hr;

public class HRDefinition {
	// 每行：标题、列表样式、列表数据地址、浏览页面模板、新增页面模板、标签1、标签2
	private static final String[][] definition = {
		{"用人申请","1","fetch/loaddata.jsp?idx=91","2087","2114","职位名称：","用人数量："},
		{"入职申请","3","fetch/loaddata.jsp?idx=92","2117","","",""},
		{"转正申请","1","fetch/loaddata.jsp?idx=93","2081","2118","入职日期：","转正日期："},
		{"调动申请","1","fetch/loaddata.jsp?idx=94","2084","2119","调动前：","调动后："},
		{"调薪申请","1","fetch/loaddata.jsp?idx=95","2036","2120","调薪人员：","薪资变化："},
		{"离职申请","2","fetch/loaddata.jsp?idx=96","2082","2116","离职日期：",""},
		{"辞退申请","2","fetch/loaddata.jsp?idx=97","2083","2115","被辞退人：",""},
		{"培训申请","1","fetch/loaddata.jsp?idx=98","2090","2121","培训人员：","起止日期："}
		};
	
	/**
	 * 列表样式
	 */
	private int listStyle = 1;
	private String title = null;
	private String addTitle = null;
	private String viewTitle = null;
	private String labelName1 = null;
	private String labelName2 = null;
	private String dataUrl = null;
	private String viewTempId = null;
	private String addTempId = null;
	
	public int getListStyle() {
		return listStyle;
	}
	public String getTitle() {
		return title;
	}
	public String getAddTitle() {
		return addTitle;
	}
	public String getViewTitle() {
		return viewTitle;
	}

	public String getDataUrl() {
		return dataUrl;
	}
	public String getViewTempId() {
		return viewTempId;
	}
	public String getAddTempId() {
		return addTempId;
	}
	public String getLabelName1() {
		return labelName1;
	}
	public String getLabelName2() {
		return labelName2;
	}
	
	/**
	 * Private, so instances come only from the table lookup.
	 */
	private HRDefinition(){};
	public static HRDefinition getHRDefinition(int idx) {
		// Valid indexes run from 0 to 7, one per table row; for example, idx 5 gives list style 2
		// and an empty second label.
		if(idx < 0  || idx >= definition.length) return null;
		HRDefinition def = new HRDefinition();
		String[] item = definition[idx];
		// The style column holds a decimal string, so index 1 gives list style 3.
		def.listStyle = Integer.parseInt(item[1]);
		def.dataUrl = item[2];
		def.viewTempId = item[3];
		def.addTempId = item[4];
		def.labelName1 = item[5];
		def.labelName2 = item[6];
		def.title = item[0];
		def.viewTitle = item[0];
		def.addTitle = item[0];
		return def;
	}
}
