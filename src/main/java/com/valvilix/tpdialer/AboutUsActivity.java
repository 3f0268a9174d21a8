/*
 * Shows the about screen. It fills the version label from the installed package's version name and
 * attaches click listeners to the two image links and the web link text.
 */
package com.valvilix.tpdialer;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

public class AboutUsActivity extends Activity{
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about_us);

		// If the package lookup fails, the label reads just "Version " because this empty default
		// is kept.
		String version = "";
		try {
			version = this.getPackageManager().getPackageInfo(
					this.getPackageName(), 0).versionName;

		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		((TextView) findViewById(R.id.version)).setText("Version " + version);

		((ImageView) findViewById(R.id.fb)).setOnClickListener(new FacebookClickListener(this));
		((ImageView) findViewById(R.id.twitter)).setOnClickListener(new TwitterLinkClickListener(this));
		((TextView) findViewById(R.id.weblink)).setOnClickListener(new WebsiteLinkClickListener(this));
	}
}
