/*
 * Parses text with one node per line into a forest of Node objects and flattens it for display.
 * Groups are indexed by id so later lines can attach to them, and leaves whose group has not
 * appeared yet are held back until all lines are read. getExpandNodes lists only the rows
 * reachable through expanded nodes, while getAllNodes and getAllLeafNodes walk the whole tree.
 * roots and the id index keep their contents between calls.
 */
package net.peltevel.tree;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;

public class NodeTools {
	
	// 保存所有部门结构
	private HashMap<String, Node> addDepts = new HashMap<String, Node>();

	// 按值关联节点
	public Hashtable refrenceMap = null;

	private ArrayList<Node> roots = new ArrayList<>();

    // 管理员图标
    private String adminIcon = null;

    public Node getDeptNodeById(String id)
    {
        return this.addDepts.get(id);
    }

    public void setAdminIcon(String imgId) {
        this.adminIcon = imgId;
    }

    /**
     * Each line is id,parent_id,title, optionally followed by code,tag,img_id; a line with fewer
     * than three fields throws. A line whose parent id is not a known group becomes a root, except
     * a leaf whose parent id is not 0, which waits in dependencyNodes. For example, d1,0,HQ then
     * d2,d1,Sales then u5,d2,Ann give HQ at level 1, Sales at level 2 and Ann at level 3.
     */
    public void createNodeTreeFromString(String datas)
    {
        String[] allNodes = datas.split("\n");
        // 旁支
        ArrayList<Node> dependencyNodes = new ArrayList<Node>();
        Node node, depart;
        for(int i = 0; i<allNodes.length; i++) {
            // id,parent_id,title,code,tag,img_id
            String[] strs = allNodes[i].split(",");
            node = new Node(strs[0]);
            node.setName(strs[2]);
            if (strs.length>3)
                node.setValue(strs[3]);
            if (strs.length>4)
                node.setTag(strs[4]);
            if (strs.length>5) {
                node.setIcon(strs[5]);
                // Only lines with all six fields enter refrenceMap, keyed by the code field.
                if (this.refrenceMap!=null) {
                    this.refrenceMap.put(strs[3], node);
                }
            }
            // 通过depart查找组
            depart = this.addDepts.get(strs[1]);
            if(depart==null) {
                // 个人用户的部门尚未出现时，先暂存，之后再关联
                if(node.isLeafNode() && !"0".equals(strs[1])){
                    dependencyNodes.add(node);
                    node.temp = strs[1];
                    continue;
                }
                this.roots.add(node);
            }else{
                depart.addNode(node);
            }
            if(!node.isLeafNode())
                this.addDepts.put(strs[0], node);
        }

        // 关联暂存的用户节点
        int tmp=0;
        for(int i = 0; i<dependencyNodes.size(); i++) {
            node = (Node)dependencyNodes.get(i);
            // 通过depart查找组
            depart = this.addDepts.get(node.temp);
            if (depart!=null) {
                depart.addNode(node);
            } else {
                // 不存在放在根节点前
                this.roots.add(tmp, node);
                tmp++;
            }
        }

        if (this.refrenceMap!=null) {
            // 增加管理员
            node = new Node("admin");
            node.setValue("admin");
            node.setName("管理员");
            if (this.adminIcon==null)
                this.adminIcon="8";
            node.setIcon(this.adminIcon);
            this.refrenceMap.put("admin", node);
        }


        // Nodes are expanded here only when there is at most one root: the root opens if it has
        // children, and so does each of its children that has children, giving two open levels.
        // With several roots everything starts collapsed.
        if(this.roots.size()>1){
            return;
        }else{
            for(int i=0;i<this.roots.size();i++){
                Node curNode = (Node)this.roots.get(i);
                if(curNode.length()>0)
                    curNode.isExpand = true;
                for(int j=0;j<curNode.length();j++){
                    node = curNode.get(j);
                    if(node.length()>0)
                        node.isExpand = true;
                }
            }
        }
    }

    public ArrayList<Node> getRoots()
    {
        return this.roots;
    }

	public ArrayList<Node> getExpandNodes()
	{
		ArrayList<Node> expandNodes = new ArrayList<Node>();
		
		for(int i=0;i<this.roots.size();i++)
		{
			this.addNextSubExpandNode((Node)this.roots.get(i),expandNodes);
		}
		
		return expandNodes;
	}
	
	/**
	 * Pre-order walk that adds every node it reaches but descends only into expanded ones, so a
	 * collapsed node is listed while its subtree is not.
	 */
	private void addNextSubExpandNode(Node node, ArrayList<Node> nodes)
	{
		nodes.add(node);
		if(!node.isExpand())
			return;
		
		for(int i=0;i<node.length();i++){
			this.addNextSubExpandNode(node.get(i), nodes);
		}
	}

	public ArrayList<Node> getAllLeafNodes()
	{
		ArrayList<Node> expandNodes = new ArrayList<Node>();
		
		for(int i=0;i<this.roots.size();i++)
		{
			this.addNextSubLeafNode((Node)this.roots.get(i),expandNodes, false);
		}
		
		return expandNodes;
	}

	public ArrayList<Node> getAllNodes()
	{
		ArrayList<Node> expandNodes = new ArrayList<Node>();

		for(int i=0;i<this.roots.size();i++)
		{
			this.addNextSubLeafNode((Node)this.roots.get(i),expandNodes, true);
		}

		return expandNodes;
	}

	/**
	 * With isCount true every node is added in pre-order; with false only leaves are added.
	 * Recursion stops at leaves.
	 */
	private void addNextSubLeafNode(Node node, ArrayList<Node> nodes, boolean isCount)
	{
		if (isCount || node.isLeafNode())
			nodes.add(node);

		if(node.isLeafNode())
			return;
		
		for(int i=0;i<node.length();i++){
			this.addNextSubLeafNode(node.get(i), nodes, isCount);
		}
	}

}
