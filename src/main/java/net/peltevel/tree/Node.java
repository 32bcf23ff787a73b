/*
 * A node of the department tree: ids starting with u are leaves, and all others are groups that
 * can hold children. Adding a child records its parent and depth, keeps leaves ahead of group
 * children, and raises the leaf count of every ancestor.
 */
package net.peltevel.tree;

import java.util.ArrayList;
import java.util.List;

public class Node {
	// 深度(根赋1)
	private int level = 1;
	// 父节点
	private Node parent;
	// 是否展开
	protected boolean isExpand = false;
	/**
	 * Parent id of a leaf whose parent had not been read yet; NodeTools uses it to attach the leaf
	 * later.
	 */
	protected String temp = null;
	// 子节点
	private List<Node> children = new ArrayList<Node>();
	// id用户Group唯一标识
	private String id=null;
	// 关联值(对应条件值)
	private String value;
	// 叶子数量
	private int leafCount = 0;
	// 是否叶子节点
	private boolean isLeaf = false;
	private String name;
	// 图标
	private String icon;
	private String tag=null;
	// 下一个叶子节点插入的位置
	private int tempCount = 0;

	private boolean selected = false;
	
	/**
	 * Leaf status is fixed here from the id's first letter and never changes; a null id throws.
	 */
	public Node(String id) {
		this.id = id;
		if(this.id.startsWith("u")){
			this.isLeaf = true;
		} else {
			this.isLeaf = false;
		}
	}

	public int getLeafCount()
	{
		return this.leafCount;
	}
	
	public String getId()
	{
		return this.id;
	}

	public String getTag()
	{
		return this.tag;
	}

	public void setTag(String tag)
	{
		this.tag = tag;
	}

	public int length()
	{
		return this.children.size();
	}
	
	public Node get(int index)
	{
		if(index>=this.children.size())
			return null;
		
		return this.children.get(index);
	}
	
	/**
	 * level is copied from this node at the moment of adding. Leaves go in at tempCount, keeping
	 * their arrival order ahead of all groups: children [D1, D2] plus u1 and then u2 give [u1, u2,
	 * D1, D2].
	 */
	public void addNode(Node node)
	{
		node.parent = this;
		node.level = this.level+1;
		// 叶子节点插入到目录节点之前
		if(node.isLeaf) {
			this.children.add(this.tempCount, node);
			this.tempCount++;
			this.calculateLeaf(node);
		} else {
			 this.children.add(node);
		}
	}

	/**
	 * Counts the new leaf once for every ancestor up to the root.
	 */
	private void calculateLeaf(Node node)
	{
		Node parentNode=node.parent;
		while(parentNode!=null){
			parentNode.leafCount++;
			
			parentNode = parentNode.parent;
		}
	}
	
	public String getIcon()
	{
		return this.icon;
	}

    public void setIcon(String icon) {
        this.icon = icon;
    }

	public String getName()
	{
		return this.name;
	}

    public void setName(String name) {
        this.name = name;
    }

	public int getLevel()
	{
		return this.level;
	}
	public boolean isExpand()
	{
		return this.isExpand;
	}
	
	public Node getParent()
	{
		return this.parent;
	}

	public boolean isSelected()
	{
		return this.selected;
	}

	public void setSelected(boolean selected)
	{
		this.selected = selected;
	}

	public void chgSelected()
	{
		this.selected = !this.selected;
	}

	public boolean isRoot()
	{
		return this.parent==null;
	}
	
	public boolean isParentExpand()
	{
		if(this.parent==null)
			return false;
		
		return this.parent.isExpand();
	}
	
	public boolean isLeafNode()
	{
		return this.isLeaf;
	}

	public void setExpand(boolean isExpand)
	{
		this.isExpand = isExpand;
	}

	public void chgExpand()
	{
		this.isExpand = !isExpand;
	}

    public String getValue()
    {
        return this.value;
    }

    public void setValue(String value)
    {
        this.value = value;
    }
}
