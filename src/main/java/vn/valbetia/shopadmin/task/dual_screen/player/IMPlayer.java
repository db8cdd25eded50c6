/*
 * Player contract that takes a source path with a loop count and a display, with lifecycle hooks;
 * setSource and play can throw MPlayerException.
 */
package vn.valbetia.shopadmin.task.dual_screen.player;

public interface IMPlayer {

    void setSource(String path, int loopCount) throws MPlayerException;

    void setDisplay(IMDisplay display);

    void play() throws MPlayerException;

    void pause();

    void onResume();

    void onPause();

    void onDestroy();
}
