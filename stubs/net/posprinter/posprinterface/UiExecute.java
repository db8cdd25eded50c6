// Stand-in for the Xprinter SDK's result callback (net.posprinter.posprinterface.UiExecute),
// called on the main thread.
package net.posprinter.posprinterface;

public interface UiExecute {
    void onsucess();

    void onfailed();
}
