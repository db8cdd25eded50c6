// Stand-in for the Epson ePOS2 SDK's print-completion listener type
// (com.epson.epos2.printer.ReceiveListener). This stand-in sends synchronously and never calls it.
package com.epson.epos2.printer;

public interface ReceiveListener {
}
