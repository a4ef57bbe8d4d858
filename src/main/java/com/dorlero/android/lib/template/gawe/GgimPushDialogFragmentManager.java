/*
 * Adapts the push dialog manager for messages whose "dialogTheme" extra is "GGIM". When the dialog
 * shows, it registers a broadcast receiver and starts a RetrieveSenderInfoTask for the "sender"
 * extra. The task broadcasts the reply, and the receiver loads the sender's photo into the
 * dialog's profile image view. The show, cancel and dismiss listeners share
 * senderReceiverRegistered, which lets them register and unregister the receiver against the
 * inherited base activity.
 */
package com.dorlero.android.lib.template.gawe;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.dorlero.android.lib.template.PushDialogFragmentManager;

public class GgimPushDialogFragmentManager extends PushDialogFragmentManager {

    private static final String TAG = "GPDialogFragmentManager";
    /**
     * Used both in the receiver's IntentFilter and in the broadcast built by
     * RetrieveSenderInfoTask, so the two always match.
     */
    public static final String ACTION_UPDATE_SENDER_INFO = "com.dorlero.android.lib.template.gawe.ACTION_UPDATE_SENDER_INFO";

    private String domain;

    // updateSenderReceiver 가 등록되어 있는지 여부
    private boolean senderReceiverRegistered;

    public GgimPushDialogFragmentManager(Activity activity, Class<?> cls, String domain) {
        super(activity, cls);
        this.domain = domain;
    }

    @Override
    protected void createPushDialogFragment(Intent intent) {
        // The layout and listeners set below replace whatever the parent call set on the fragment
        // it just created.
        super.createPushDialogFragment(intent);

        // This layout must also hold the profile image view that updateSenderReceiver looks up.
        pushDialogFragment.setViewLayoutId(R.layout.dialog_ggim);

        /**
         * dialogTheme 가 'GGIM' 인 경우 발신자 정보를 가져와
         * 발신자의 프로필 이미지를 대화 상자에 삽입한다.
         */
        pushDialogFragment.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                String theme = pushDialogFragment.getIntent().getStringExtra("dialogTheme");

                // 넘어오는 데이터에 theme 가 지정되어있고 이것이 'GGIM'인 경우.
                if ("GGIM".equals(theme)) {
                    // The receiver is registered before the task starts, so the reply cannot
                    // arrive unheard. NOT_EXPORTED limits it to broadcasts from this app, which
                    // matches the package the task sets.
                    ContextCompat.registerReceiver(baseActivity, updateSenderReceiver,
                            new IntentFilter(ACTION_UPDATE_SENDER_INFO),
                            ContextCompat.RECEIVER_NOT_EXPORTED);
                    senderReceiverRegistered = true;

                    // 쪽지를 보낸 사람 이름 및 사진을 가지고 온다.
                    String senderAuthId = pushDialogFragment.getIntent().getStringExtra("sender");
                    RetrieveSenderInfoTask retrieveSenderInfoTask = new RetrieveSenderInfoTask(baseActivity, domain);
                    // The request runs off the main thread, and its result comes back only as a
                    // broadcast.
                    retrieveSenderInfoTask.execute(senderAuthId);

                    // imageUrl 이 없으면 알림 제목 아래에 놓이는 레이아웃 파라미터를 만든다 (어느 요소에도 적용되지 않는다).
                    String imageUrl = pushDialogFragment.getIntent().getStringExtra("imageUrl");
                    if (imageUrl == null) {
                        RelativeLayout.LayoutParams layoutParams =
                                new RelativeLayout.LayoutParams(
                                        RelativeLayout.LayoutParams.MATCH_PARENT,
                                        RelativeLayout.LayoutParams.WRAP_CONTENT);
                        layoutParams.addRule(RelativeLayout.BELOW, R.id.dialogTextViewTitle);
                    }
                }
            }
        });

        // 대화 상자가 취소되는 경우
        pushDialogFragment.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // Both this listener and the dismiss listener check the flag, so the receiver is
                // unregistered only once.
                if (senderReceiverRegistered) {
                    senderReceiverRegistered = false;
                    baseActivity.unregisterReceiver(updateSenderReceiver);
                }
            }
        });

        // 대화 상자를 닫는 경우
        pushDialogFragment.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (senderReceiverRegistered) {
                    senderReceiverRegistered = false;
                    baseActivity.unregisterReceiver(updateSenderReceiver);
                }
            }
        });
    }

    @Override
    public void openPopPushDialog(Intent intent) {
        super.openPopPushDialog(intent);
    }

    /**
     * 쪽지를 보낸 이의 사진을 대화 상자에 삽입해주는 {@link BroadcastReceiver}
     */
    private BroadcastReceiver updateSenderReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Only the "photo" extra is used. It is appended to the app's domain string resource
            // to build the image URL, which is a separate source from the domain passed to the
            // constructor.
            String photo = intent.getStringExtra("photo");

            if (photo != null) {
                // The receiver is registered only from the show listener, which onCreateView calls
                // after setting the view, so getView is non-null while it is registered.
                ImageView profileImageView =
                        pushDialogFragment.getView().findViewById(R.id.dialogProfileImage);

                Glide.with(context)
                        .load(context.getString(R.string.domain) + photo)
                        .into(profileImageView);
            }
        }
    };
}
