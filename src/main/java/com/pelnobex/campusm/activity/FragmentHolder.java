/*
 * Shows, in a single TextView, the desc column of the location row that matches the launching
 * intent's locRef and the app's profileId. With no locRef the view stays empty.
 */
package com.pelnobex.campusm.activity;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.pelnobex.campusm.cmApp;

/** Shows the location named by the "_launchLocref" extra. */
public class FragmentHolder extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        TextView view = new TextView(this);
        String locRef = getIntent().getStringExtra("_launchLocref");
        if(locRef != null){
            cmApp app = (cmApp) getApplication();
            // An unknown locRef gives an empty map, so the text set here is null.
            view.setText((String) app.dh.getLocationFromLocRef(app.profileId, locRef).get("desc"));
        }
        setContentView(view);
    }
}
