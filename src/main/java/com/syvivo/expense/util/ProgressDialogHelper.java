/*
 * Builds an indeterminate progress dialog that the user cannot dismiss with Back; the caller shows
 * and dismisses it.
 */
package com.syvivo.expense.util;

import android.app.ProgressDialog;
import android.content.Context;

public class ProgressDialogHelper {
  
  public static ProgressDialog create(Context context, String msg) {
    ProgressDialog d = new ProgressDialog(context);
    
    d.setMessage(msg);
    d.setIndeterminate(true);
    d.setCancelable(false);
    
    return d;
  }
  
  public static ProgressDialog create(Context context, int msgId) {
    return create(context, context.getString(msgId));
  }
}
