/*
 * Callbacks for playback start, pause, resume and completion, each receiving the player.
 */
package vn.valbetia.shopadmin.task.dual_screen.player;

public interface IMPlayListener {

    void onStart(IMPlayer player);

    void onPause(IMPlayer player);

    void onResume(IMPlayer player);

    void onComplete(IMPlayer player);
}
