// Stand-in for the Xprinter SDK's data source (net.posprinter.posprinterface.ProcessData): the
// commands to send, in order.
package net.posprinter.posprinterface;

import java.util.List;

public interface ProcessData {
    List<byte[]> processDataBeforeSend();
}
