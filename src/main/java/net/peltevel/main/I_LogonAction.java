/*
 * Callback that receives a logon outcome, ACTION_SUCCESS or ACTION_FAILURE.
 */
package net.peltevel.main;

public interface I_LogonAction {

    final static int ACTION_SUCCESS=1;
    final static int ACTION_FAILURE=9;

    void action(int status);
}
