package com.vivo.push;

/** Replacement of the push client's listener, which no registry serves: gets a call's state. */
public interface IPushActionListener {
   void onStateChanged(int state);
}
