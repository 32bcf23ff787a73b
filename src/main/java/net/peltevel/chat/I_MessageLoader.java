/*
 * Contract for a message source: read its Vector, append a message.
 */
package net.peltevel.chat;

import java.util.Vector;

public interface I_MessageLoader {
    public Vector<MessageBean> getData();

    public void addMessage(final MessageBean message);
}
