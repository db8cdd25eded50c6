// Stand-in for the smart-POS service client's entry point: the terminal's POS service, here the
// one PosTerminal of this process.
package com.cylalix.smartpos.service;

public class SmartPosService {

    private static final PosTerminal TERMINAL = new PosTerminal();

    public static IPosService get() {
        return TERMINAL;
    }
}
