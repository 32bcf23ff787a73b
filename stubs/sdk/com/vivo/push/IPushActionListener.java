// Stand-in for the Vivo Push SDK interface com.vivo.push.IPushActionListener, which no registry
// serves; only the members this app calls.
package com.vivo.push;

public interface IPushActionListener {
    void onStateChanged(int state);
}
