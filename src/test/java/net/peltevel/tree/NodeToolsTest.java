/*
 * Checks how NodeTools builds a tree of departments and users from comma-separated lines, whatever
 * order the lines arrive in. Each test makes a fresh NodeTools and feeds one string through
 * createNodeTreeFromString. It then reads back the roots, children, levels, expand state and leaf
 * lists. The helpers children and names turn nodes into lists and comma-joined names, so a whole
 * ordering can be checked in one assertion.
 */
package net.peltevel.tree;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The user / department tree of the pickers built from the server's lines
 * "id,parentId,title,code,tag,iconId".
 */
public class NodeToolsTest {

    @Test
    public void usersJoinTheirDepartmentWhereverTheyAreListed() {
        NodeTools tools = new NodeTools();
        tools.createNodeTreeFromString("uzhaoliu,d4,赵六,zhaoliu,2x,4\n"
                + "d3,0,销售部,0003,,\n"
                + "d4,d3,华东销售组,00030001,,\n"
                + "uwangwu,d3,王五,wangwu,11,3\n"
                + "unew,d9,新人,xinren,1x,0");
        List<Node> roots = tools.getRoots();
        // a user whose department never comes stands before the roots
        assertEquals(names(roots), "新人,销售部");
        Node sales = roots.get(1);
        // users come before the sub-departments; a department counts the users under it
        assertEquals("王五,华东销售组", names(children(sales)));
        // The count is two because it reaches through nested departments: the user directly under
        // sales plus the one inside its sub-department.
        assertEquals(2, sales.getLeafCount());
        Node east = sales.get(1);
        assertEquals("赵六", east.get(0).getName());
        // The user sits under two departments and reports level 3.
        assertEquals(3, east.get(0).getLevel());
        assertEquals("zhaoliu", east.get(0).getValue());
        assertEquals("2x", east.get(0).getTag());
        // two roots: all start closed
        assertEquals("新人,销售部", names(tools.getExpandNodes()));
        assertEquals("新人,王五,赵六", names(tools.getAllLeafNodes()));
    }

    @Test
    public void aSingleRootOpensTwoLevelsAndADepartmentBeforeItsParentIsARoot() {
        NodeTools tools = new NodeTools();
        tools.createNodeTreeFromString("d1,0,总公司,01\nd2,d1,销售部,0101\nd3,d2,华东组,010101\nu1,d3,甲,jia\nu2,d1,乙,yi");
        assertTrue(tools.getRoots().get(0).isExpand());
        // With one root, the root and its direct children are open. The visible list therefore
        // runs root, its user, its department and that department's sub-department, while the
        // sub-department itself stays closed.
        assertEquals("总公司,乙,销售部,华东组", names(tools.getExpandNodes()));
        assertFalse(tools.getDeptNodeById("d3").isExpand());

        NodeTools late = new NodeTools();
        late.createNodeTreeFromString("d2,d1,销售部,0101\nd1,0,总公司,01");
        // d2 arrives before its parent d1 and is kept as a root, ahead of d1, rather than being
        // moved under it once d1 appears.
        assertEquals("销售部,总公司", names(late.getRoots()));
    }

    private static List<Node> children(Node node) {
        List<Node> result = new ArrayList<>();
        for (int i = 0; i < node.length(); i++) result.add(node.get(i));
        return result;
    }

    private static String names(List<Node> nodes) {
        StringBuilder sb = new StringBuilder();
        // The separator is added only once the builder holds something, so an empty list gives ""
        // and one node gives its bare name.
        for (Node n : nodes) sb.append(sb.length() > 0 ? "," : "").append(n.getName());
        return sb.toString();
    }
}
