package de.priritor.emsgui;

// anything can be bringed to front using this interface
public interface BringToFront{

    // bring something to front
    void bringToFront();
    }
