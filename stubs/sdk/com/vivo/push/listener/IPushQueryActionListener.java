// Stand-in for the Vivo Push SDK interface com.vivo.push.listener.IPushQueryActionListener, which
// no registry serves; only the members this app calls.
package com.vivo.push.listener;

public interface IPushQueryActionListener {
    void onSuccess(String regId);

    void onFail(Integer errorCode);
}
