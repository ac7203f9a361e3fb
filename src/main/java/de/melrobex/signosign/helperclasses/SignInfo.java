/*
 * Shows the details of one signature: an optional image passed as a byte array extra, and a
 * semicolon-separated info string whose fields fill labelled text views. The position and contact
 * fields are clickable and hand their text to whatever app handles a view intent for it.
 */
package de.melrobex.signosign.helperclasses;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.widget.TextView;

import de.melrobex.signosign.R;

public class SignInfo extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState); 
		setContentView(R.layout.signinfo); 
		
		final Intent intent = getIntent();
		
		// The bytes must be an encoded image BitmapFactory can read; if decoding fails, bmp is
		// null and the view gets no image.
		if	(intent.hasExtra("SignImage")) {
			MyImageView imgview;
			imgview=(MyImageView) findViewById(R.id.iv_image);
			Bundle extras = getIntent().getExtras();
			byte[] b = extras.getByteArray("SignImage");
			Bitmap bmp = BitmapFactory.decodeByteArray(b, 0, b.length);
			
			Display display;
			display = getWindowManager().getDefaultDisplay(); 
			// The same rotation is stored in MyImageView's static field and applied to this view;
			// a missing "rotation" extra gives 0 in both calls.
			MyImageView.Rotation=extras.getInt("rotation");
			imgview.setImageBitmap(bmp);
			imgview.setRotation(extras.getInt("rotation",0));	
		}
		if	(intent.hasExtra("SignInformation")) {
			TextView tv;
			
			
			String s =intent.getStringExtra("SignInformation");
			
			// The string must hold at least 13 fields, since index 12 is read; fewer throws
			// ArrayIndexOutOfBoundsException. Fields 5 and 8 are not displayed.
			final String[] infos=s.split(";");
			
			tv=(TextView)findViewById(R.id.set_fieldname);
			tv.setText(infos[0]);
			
			tv=(TextView)findViewById(R.id.set_valid);
			tv.setText(infos[1]);
			
			tv=(TextView)findViewById(R.id.set_timestamp);
			tv.setText(infos[2]);
			
			final TextView position=(TextView)findViewById(R.id.set_position);
			position.setText(infos[3]);
			position.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// Turns "lat/lon" text into a geo URI with the zoom fixed at 16, e.g.
					// "52.5/13.4" becomes "geo:52.5,13.4?z=16".
					String uri="geo:"+position.getText().toString().replace("/", ",")+"?z=16";
					
					Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
				    intent.setData(Uri.parse(uri));
				    try {
				        startActivity(intent);
				    } catch (ActivityNotFoundException e) {
				        // No app shows this place.
				    }
				}
		    });
			
			tv=(TextView)findViewById(R.id.set_deviceModel);
			tv.setText(infos[4]);
			
			tv=(TextView)findViewById(R.id.set_deviceMaker);
			tv.setText(infos[6]);
			
			tv=(TextView)findViewById(R.id.set_deviceid);
			tv.setText(infos[7]);
			
			tv=(TextView)findViewById(R.id.set_version);
			tv.setText(infos[9]);
			
			tv=(TextView)findViewById(R.id.set_maker);
			tv.setText(infos[12]);
			
			final TextView contact=(TextView)findViewById(R.id.set_contact);
			contact.setText(infos[10]);
			contact.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// The contact text is used as the URI as it stands, so a tap only opens
					// something if the text carries a scheme an installed app handles.
					final String uri=contact.getText().toString();
					Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
				    intent.setData(Uri.parse(uri));
				    try {
				        startActivity(intent);
				    } catch (ActivityNotFoundException e) {
				        // No app opens this address.
				    }
				}
		    });
			
			tv=(TextView)findViewById(R.id.set_certificate);
			// Swaps each distinguished-name key for a localized label and puts every attribute on
			// its own line, e.g. "CN=A,O=B" becomes the CN label and "A", a newline, then the O
			// label and "B". Commas inside a value are turned into line breaks as well.
			tv.setText(infos[11].replace("CN=", getString(R.string.cert_CN)).replace("E=",getString(R.string.cert_E)).replace("L=", getString(R.string.cert_L)).replace("ST=", getString(R.string.cert_SI)).replace("O=", getString(R.string.cert_O)).replace("C=", getString(R.string.cert_C)).replace("STREET=", getString(R.string.cert_street)).replace(",","\n"));
		}
	}
}
