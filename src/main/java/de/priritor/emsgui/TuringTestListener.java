package de.priritor.emsgui;

/**
 * Told by a TuringTest whether the user typed the shown number.
 */
public interface TuringTestListener {
    public void TuringTest_successful();
    public void TuringTest_failed();
}
