/*
 * Runnable for a failed track info lookup: it closes dialog 3 and shows the
 * unable-to-get-track-info message as a long toast.
 */
package com.ElraRia;

import android.widget.Toast;

	final  class  Audio119439$19 implements Runnable {
    
        Audio119439$19(Audio119439 audio119439)
        {
            outer = audio119439;
        }

        @Override
        public final void run()
        {
            outer.removeDialog(3);
            Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
        }
        
        final Audio119439 outer;        
            
}
