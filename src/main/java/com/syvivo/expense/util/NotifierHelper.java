/*
 * Posts status-bar notifications that open a given activity when tapped, with optional extras, LED
 * blinking and vibration, and can remove all of the app's notifications at once. Each notification
 * is keyed by the caller's nId, so posting again with the same ID replaces the earlier one. The ID
 * constants keep each kind of event distinct. The tap intent is built differently on API 14 and
 * later than on earlier versions.
 */
package com.syvivo.expense.util;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.syvivo.expense.R;

public class NotifierHelper {
  
  /**
   * Distinct notification IDs, so each kind of event replaces only its own earlier notification.
   */
  public static final int DOWNLOADING_EXPENSE_DETAILS_ID       = 4097;
  public static final int EXPENSE_IS_APPROVED_OR_REIMBURSED    = 4098;
  public static final int CREDIT_CARD_EXPENSES_REQUEST_ID      = 4099;
  public static final int GOT_BULK_EDIT_RESULT_REQUEST_ID = 4100;

  public static void sendNotification(Context caller, int nId, Class<?> dst,
    String title, String content, int numberOfEvents, boolean flashLed,
    boolean vibrate, Bundle extras) {
    
    NotificationManager notificationManager = (NotificationManager) caller.getSystemService( caller.NOTIFICATION_SERVICE );
    Notification notification = new Notification(R.drawable.icon, caller.getString(R.string.empty), System.currentTimeMillis());
    
    notification.icon = R.drawable.icon;
    notification.tickerText = caller.getString(R.string.app_name);
    notification.when = System.currentTimeMillis();
    // Shown on the notification as a count of pending events.
    notification.number = numberOfEvents;
    // Removes the notification once the user taps it.
    notification.flags |= Notification.FLAG_AUTO_CANCEL;
    
    if (flashLed) {
      notification.flags      |= Notification.FLAG_SHOW_LIGHTS;
      notification.ledARGB     = 0xff00ffff;
      // The LED is on for 500 ms and off for 500 ms, repeatedly.
      notification.ledOnMS     = 500; //Set led blink
      notification.ledOffMS    = 500; //Set led blink
    }
    
    if (vibrate) {
      Log.i("DEBUG", ">>>>> ViBrAtInG. >>>>>");
      
      // Durations in ms: the first is the delay before vibrating, then the values alternate
      // between on and off.
      notification.vibrate = new long[] {100, 200, 200, 200, 200, 200, 1000, 200, 200, 200, 1000, 200};
    }
    
    PendingIntent contentIntent = null;
    if (Build.VERSION.SDK_INT >= 14) {
      // On these versions no tap action is attached when dst is null.
      if (dst!=null) {
        Intent i = new Intent(caller, dst);
        
        if (extras!=null) i.putExtras(extras);
        
        // With request code 0, Intents that differ only in extras resolve to the same
        // PendingIntent; FLAG_UPDATE_CURRENT gives it the extras of the latest notification.
        // Android 12 and later refuse a PendingIntent that is neither immutable nor mutable.
        contentIntent = PendingIntent.getActivity(caller, 0, i, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
      }
    } else {
      Intent i = null;
      if (dst!=null) {
        i = new Intent(caller, dst);
        if (extras!=null) i.putExtras(extras);
      }
      
      contentIntent = PendingIntent.getActivity(caller, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    // Attaches the title, text and tap intent, then posts or replaces the notification under nId.
    notification.setLatestEventInfo(caller, title, content, contentIntent);
    notificationManager.notify(nId, notification);
  }
  
  
  public static void clear(Activity caller) {
    NotificationManager notificationManager = (NotificationManager) caller.getSystemService( caller.NOTIFICATION_SERVICE );
    // Removes every notification this app has posted, not just the IDs declared above.
    notificationManager.cancelAll();
  }
}
