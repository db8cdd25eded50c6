/*
 * Looks up the display to use for presentations through ScreenManager, only on API 17 and above.
 * On older versions no lookup runs and getDisplay returns null.
 */
package vn.valbetia.shopadmin.task.dual_screen;

import android.content.Context;
import android.os.Build;
import android.view.Display;

import vn.valbetia.shopadmin.task.dual_screen.player.ScreenManager;

public class ManagerDualScreen {
    private ScreenManager screenManager = ScreenManager.getInstance();
    private Display display;
    Context context;

    public ManagerDualScreen(Context context){
        this.context = context;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1){
            initScreen();
        }
    }

    private void initScreen(){
        // here we will initialize PresentationAPI
        screenManager.init(context);
        // Stores whatever ScreenManager returns; DisplayManager passes it straight to
        // PaymentDisplay's constructor.
        setDisplay(screenManager.getPresentationDisplays());

    }

    public void setDisplay(Display display){
        this.display = display;
    }

    public Display getDisplay(){
        return display;
    }


}
