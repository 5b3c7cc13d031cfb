/*
 * Receives messages from a paired Wear device and turns the start and stop paths into broadcasts
 * aimed at an FTP server app. Every incoming path is first shown as a long toast, and any other
 * path goes to the superclass handler.
 */
package com.torsatia.wearftpserver;

import android.content.Intent;
import android.os.Build;
import android.widget.Toast;

import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.WearableListenerService;

public class ListenerService extends WearableListenerService {

    /**
     * Paths are matched ignoring case, so "/START_SERVER" also triggers a start.
     */
    private static final String START_SERVER = "/start_server";
    private static final String STOP_SERVER = "/stop_server";

    @Override
    public void onMessageReceived(MessageEvent messageEvent) {
        // Runs before matching, so unknown paths are shown too.
        showToast(messageEvent.getPath());

        if (messageEvent.getPath().equalsIgnoreCase( START_SERVER )) { // trigger broadcast
            Intent intent = new Intent( );
            intent.setAction( "com.torsatia.ftpserver.StartFtpServerPro" ); // broadcast to the FTP server
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1){
                // Without this flag, the broadcast skips apps in the stopped state, such as one
                // not launched since install.
                intent.addFlags( Intent.FLAG_INCLUDE_STOPPED_PACKAGES ); // flag is only available from API level 12
            }
            this.sendBroadcast(intent);
        }else if (messageEvent.getPath().equalsIgnoreCase( STOP_SERVER )) { // trigger broadcast
            Intent intent = new Intent( );
            intent.setAction( "com.torsatia.ftpserver.StopFtpServerPro" ); // broadcast to the FTP server
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1){
                intent.addFlags( Intent.FLAG_INCLUDE_STOPPED_PACKAGES ); // flag is only available from API level 12
            }
            this.sendBroadcast(intent);
        }  else {
            // Any path other than the two known ones gets the default handling.
            super.onMessageReceived( messageEvent );
        }
    }

    private void showToast(String message) {
        Toast.makeText( this, message, Toast.LENGTH_LONG ).show();
    }
}
