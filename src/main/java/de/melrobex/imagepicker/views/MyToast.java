/*
 * Shows a message as a toast centred on screen, built from the custom toast_layout inflated with
 * the activity's toastView as parent, with the text placed in its txtMessage view.
 */
package de.melrobex.imagepicker.views;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import de.melrobex.imagepicker.R;

public class MyToast {
    public static void showToast(String message, Activity activity) {
        
        Toast toast = new Toast(activity);
        View layout = activity.getLayoutInflater().inflate(R.layout.toast_layout,(ViewGroup) activity.findViewById(R.id.toastView)); 
        
        TextView txtMessage = (TextView) layout.findViewById(R.id.txtMessage);
        
        txtMessage.setText(message);
        toast.setGravity(Gravity.CENTER,0,0);
        toast.setView(layout);
        toast.show();
    }
}
