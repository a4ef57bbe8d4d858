/*
 * Shows a push notification's content as a PushDialogFragment over the given activity and routes
 * the user's choice. openPopPushDialog replaces any dialog under the "pushDialog" tag with one
 * built from the intent's extras. The dialog's positive button and content links reopen
 * targetActivityClass with a URL, and when the forceScreenOff extra is true, the negative button
 * or a cancel finishes the base activity.
 */
package com.dorlero.android.lib.template;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.Toast;

import com.dorlero.android.lib.template.fragment.PushDialogFragment;

public class PushDialogFragmentManager {
	
	protected Activity baseActivity;
	protected Class<?> targetActivityClass;
	/**
	 * Most recently built dialog; the listeners read this field, so they act on whichever dialog
	 * was built last.
	 */
	protected PushDialogFragment pushDialogFragment;
	
	public PushDialogFragmentManager(Activity activity, Class<?> targetActivityClass) {
		this.baseActivity = activity;
		this.targetActivityClass = targetActivityClass;
	}
	
	public void openPopPushDialog(Intent intent) {
		// A null intent is ignored and leaves any current dialog in place.
		if (intent == null) {
			return ;
		}
		
		FragmentManager fragmentManager = baseActivity.getFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		Fragment fragment = fragmentManager.findFragmentByTag("pushDialog");
		// The old dialog is removed and the new one added in the same transaction, so both changes
		// land in one commit.
		if ( fragment != null ) {
			fragmentTransaction.remove(fragment);
		}
		
		createPushDialogFragment(intent);
		
		// commitAllowingStateLoss lets this run even after the activity's state has been saved, at
		// the cost that the change may be lost if the activity is later restored.
		fragmentTransaction.add(pushDialogFragment, "pushDialog").commitAllowingStateLoss();
	}
	
	protected void createPushDialogFragment (Intent intent) {
		final String message = intent.getStringExtra("message");
		final String title = intent.getStringExtra("title");
		final String url = intent.getStringExtra("url");
		final String imageUrl = intent.getStringExtra("imageUrl");
		final boolean forceScreenOff = intent.getBooleanExtra("forceScreenOff", false);

		pushDialogFragment = new PushDialogFragment.Builder()
				.setIntent(intent)
				.setOnPositiveButtonClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(baseActivity, targetActivityClass);
						intent.putExtra("url", url);
						intent.putExtra("title", title);
						intent.putExtra("message", message);
						if ( imageUrl != null ) {
							intent.putExtra("imageUrl", imageUrl);
						}
						intent.putExtra("hasPopped", true);
						// SINGLE_TOP with CLEAR_TOP reuses an existing target instance in the
						// task, clearing activities above it, so that instance gets the extras in
						// onNewIntent instead of a second copy being created.
						intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
						baseActivity.startActivity(intent);

						pushDialogFragment.dismissAllowingStateLoss();
					}
				})
				.setOnNegativeButtonClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						pushDialogFragment.dismissAllowingStateLoss();
						if ( forceScreenOff ) {
							offScreen();
						}
					}
				})
				.setOnContentLinkClickListener(new TextViewLinkMovementMethod() {
					// Here url is the tapped link's address, shadowing the push URL captured
					// above; it is shown in a toast and opened in targetActivityClass, with
					// NEW_TASK added.
					@Override
					public void onLinkClick(String url) {
						Toast.makeText(baseActivity, url, Toast.LENGTH_SHORT).show();
						Intent intent = new Intent(baseActivity, targetActivityClass);
						intent.putExtra("url", url);
						intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
						baseActivity.startActivity(intent);
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if ( forceScreenOff ) {
							offScreen();
						}
					}
				})
				.create();
	}

	/**
	 * Finishes the base activity; protected, so subclasses can change what forceScreenOff does.
	 */
	protected void offScreen () {
		baseActivity.finish();
	}
}
