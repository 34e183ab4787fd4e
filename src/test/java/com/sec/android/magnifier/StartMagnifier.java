/*
 * The start, kept out of the ordinary test run by its name. It does the host's part and no more:
 * Robolectric builds the real MagnifierService and starts it with an Intent whose int extras
 * startX and startY come from -DstartX and -DstartY, then this prints what the dialog window's
 * attributes carry and whether the dialog shows.
 *   mvn -q test -Dtest=StartMagnifier -DstartX=300 -DstartY=200
 */
package com.sec.android.magnifier;

import android.app.Dialog;
import android.content.Intent;
import android.view.WindowManager;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class StartMagnifier {

    @Test
    public void start() {
        int startX = Integer.getInteger("startX", 0);
        int startY = Integer.getInteger("startY", 0);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MagnifierService.class)
                .putExtra("startX", startX)
                .putExtra("startY", startY);
        Robolectric.buildService(MagnifierService.class, intent).create().startCommand(0, 1);

        Dialog dialog = ShadowDialog.getLatestDialog();
        WindowManager.LayoutParams attributes = dialog.getWindow().getAttributes();
        System.out.println("zoomX " + attributes.zoomX + ", zoomY " + attributes.zoomY
                + ", factor " + attributes.magnificationFactor
                + ", dialog " + (dialog.isShowing() ? "showing" : "not showing"));
    }
}
