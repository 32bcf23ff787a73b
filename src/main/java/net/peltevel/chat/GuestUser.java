/*
 * Maps any user whose id starts with "tmp_" to one shared tree Node that carries their id and
 * name; other ids give null.
 */
package net.peltevel.chat;

import net.peltevel.tree.Node;

public class GuestUser {
    private static GuestUser instance;
    private Node tempNode = null;

    static {
        instance = new GuestUser();
    }

    private GuestUser() {
        tempNode = new Node("tmp");
    }

    protected static GuestUser getInstance() {
        return instance;
    }

    protected Node getGuestUser(final MessageBean msgbean) {
        String uid = msgbean.getUserId();
        if(uid.startsWith("tmp_")) {
            String uname = msgbean.getUserName();
            // The same node is overwritten on each call, so a result returned earlier changes too.
            tempNode.setValue(uid);
            tempNode.setName(uname);
            return tempNode;
        }
        return null;
    }
}
