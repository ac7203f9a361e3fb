/*
 * Shows a centered toast built from the app's toast_layout with the message placed in its
 * txtMessage view.
 */
package de.melrobex.signosign.helperclasses;

import android.app.Activity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import de.melrobex.signosign.R;

public class MyToast {

    public static void showToast(String message, Activity activity) {

        Toast toast = new Toast(activity);

        LayoutInflater inflater = activity.getLayoutInflater();

        // If the activity's layout has a view with the id toastView, the inflated layout is
        // attached to it and that parent is returned; otherwise the new view itself is returned.
        View selectedView =
                inflater.inflate(R.layout.toast_layout,(ViewGroup) activity.findViewById(R.id.toastView));

        TextView toastMessage = (TextView) selectedView.findViewById(R.id.txtMessage);

        toastMessage.setText(message);

        toast.setGravity(Gravity.CENTER,0,0);
        toast.setView(selectedView);
        toast.show();
    }
}
