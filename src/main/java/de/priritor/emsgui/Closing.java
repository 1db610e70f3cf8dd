package de.priritor.emsgui;

import java.awt.Window;

// used to notice closings
public interface Closing{

    // this window should be closed
    void closing(Window w);
    }
