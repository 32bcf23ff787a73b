/*
 * Keeps rows of string columns and serves one of three views of them: every loaded row in memory
 * mode (method 0), rows loaded while the keyword search mode (method 1) is on, or a substring
 * filter over the in-memory rows. addData feeds the list that the current mode owns, and getData
 * returns whichever view is active. removeData and updateData act on a position in the active
 * view, then find the allData row with the same key column so both lists stay in step. setMethod
 * drops search results and any filter, setFilter forces memory mode, and isEnd reports whether the
 * active view has its last rows.
 */
package net.peltevel.common;

import java.util.ArrayList;

public class DataSearch {

	private ArrayList<String[]> allData; //原始数据
	private ArrayList<String[]> searchResultData; //根据关键字检索的数据(使用文件压缩加密检索模式)
	private ArrayList<String[]> filters; //过滤出来的数据

	/**
	 * Column indexes that setFilter tests; a row matches when any one of these columns contains
	 * the filter text.
	 */
	private int[] searchIndexs = null; //检索的字段
	private int keyIndex = 0; //关键字字段的位置

	private int method = 0; //数据检索方式：0：内存检索、1：文件压缩加密检索
	private boolean clearMark = false;
	private boolean isEnd = false; //数据新增到头或原始数据新增到尾
	private boolean isSearchEnd = false; //检索数据新增到尾

	private String filterString = null; //过滤关键字

	public DataSearch(int keyIndex, int[] searchIndexs){
		allData = new ArrayList<String[]>();
		searchResultData = new ArrayList<String[]>();
		filters = new ArrayList<String[]>();
		this.keyIndex = keyIndex;
		this.searchIndexs = searchIndexs;
	}

	/**
	 * Switching mode empties the search results and drops any filter, so getData afterwards
	 * returns allData or an empty search list.
	 */
	public void setMethod(int method){
		this.method = method;
		if(searchResultData.size() > 0) {
			searchResultData.clear();
		}
		isSearchEnd = false;
		filterString = null;
	}

	public void setClearMark(boolean clearMark){ //是否清空加载数据
		this.clearMark = clearMark;
	}

	public boolean hasClearMark(){
		return clearMark;
	}

	public void addData(String[] item){ //新增记录
		if(method == 0){
			allData.add(item);
		}else{
			searchResultData.add(item);
		}
	}

	public ArrayList<String[]> getData(){
		if(filterString != null){
			return filters;
		}else if(method == 0) {
			return allData;
		}else {
			return searchResultData;
		}
	}

	public void removeData(int position){ //移除记录
		if(filterString != null){
			if(filters.size() <= position){
				return;
			}
			String[] filter = filters.get(position);
			filters.remove(position);
			// Rows are matched by the key column, so a view row too short to hold it is removed
			// only from the view; with duplicate keys just the first matching allData row is
			// removed.
			if(filter.length <= keyIndex){
				return;
			}
			String[] item;
			for(int i=0; i<allData.size(); i++){ //移除过滤视图中的记录，必须同步移除原始数据视图中的记录
				item = allData.get(i);
				if(filter[keyIndex].equals(item[keyIndex])){
					allData.remove(i);
					break;
				}
			}
			return;
		}

		if(method == 0){
			if(allData.size() <= position){
				return;
			}
			allData.remove(position);
		}else {
			if(searchResultData.size() <= position){
				return;
			}

			String[] data = searchResultData.get(position);
			searchResultData.remove(position);
			if(data.length <= keyIndex){
				return;
			}
			String[] item;
			for(int i=0; i<allData.size(); i++){ //移除关键字检索视图中的记录，必须同步移除原始数据视图中的记录
				item = allData.get(i);
				if(data[keyIndex].equals(item[keyIndex])){
					allData.remove(i);
					break;
				}
			}
		}
	}

	public void updateData(int position, int index, String value){
		if(filterString != null){
			if(filters.size() <= position){
				return;
			}
			// Rows in filters are the same array objects that setFilter took from allData.
			String[] filter = filters.get(position);
			if(filter.length <= keyIndex){
				return;
			}
			filter[index] = value;

			String[] item;
			for(int i=0; i<allData.size(); i++){
				item = allData.get(i);
				if(filter[keyIndex].equals(item[keyIndex])){
					item[index] = value;
					break;
				}
			}
			return;
		}

		if(method == 0){
			if(allData.size() <= position){
				return;
			}
			allData.get(position)[index] = value;
		}else {
			if(searchResultData.size() <= position){
				return;
			}

			String[] data = searchResultData.get(position);
			// Search rows live in their own list, so the value is also copied into the first
			// allData row with the same key.
			data[index] = value;

			String[] item;
			for(int i=0; i<allData.size(); i++){
				item = allData.get(i);
				if(data[keyIndex].equals(item[keyIndex])){
					item[index] = value;
					break;
				}
			}
		}
	}

	public void setEnd(boolean end){ //数据新增到头或原始数据新增到尾
		if(method == 0){
			this.isEnd = end;
		}else{
			this.isSearchEnd = end;
		}
	}

	/**
	 * A filtered view is built from rows already in memory, so it reports that no more rows are to
	 * be loaded.
	 */
	public boolean isEnd(){
		if(filterString != null){
			return true;
		}else if(method == 0){
			return isEnd;
		}else{
			return isSearchEnd;
		}
	}

	/**
	 * An empty string clears the filter and leaves memory mode on; otherwise allData is scanned in
	 * order. Example: filter "ab" with searchIndexs {1, 2} adds {"k1", "xaby", "ab"} once, because
	 * the break after the first matching column skips the rest.
	 */
	public void setFilter(String filter){
		filters.clear();
		if(method != 0){
			method = 0; //数据检索方式：0：内存检索、1：文件压缩加密检索
		}
		if(filter.equals("")){
			filterString = null;
			return;
		}

		filterString = filter;
		String[] item;
		for(int i=0; i<allData.size(); i++){
			item = allData.get(i);
			for(int j=0; j<searchIndexs.length; j++){
				if(item[searchIndexs[j]].indexOf(filter) == -1){
					continue;
				}
				filters.add(item);
				break;
			}
		}
	}

}
