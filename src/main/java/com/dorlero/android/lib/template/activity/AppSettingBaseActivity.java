/*
 * Runs the app's settings screen. It inflates the settings layout, loads stored PushSettings and
 * AppSettings into the controls, and wires each push toggle and quiet-hours time picker the same
 * way: re-read PushSettings, change one field, and send the whole object to mSaveSettingsUrl. A
 * row click flips its checkbox, and the checkbox's change listener does the save, so row taps and
 * direct taps share one path. The screen also offers cache removal, database structure sync and
 * log upload. ready() runs at the start of onCreate, so both endpoint URLs exist before any
 * listener can fire.
 */
package com.dorlero.android.lib.template.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.dorlero.android.lib.template.R;
import com.dorlero.android.lib.template.TemplateUtilityFunctions;
import com.dorlero.android.lib.template.TextRadioItem;
import com.dorlero.android.lib.template.domain.DatabaseBuilder;
import com.dorlero.android.lib.template.push.PushSettings;
import com.dorlero.android.lib.template.settings.AppSettings;
import com.dorlero.android.lib.template.utils.AccountManager;
import com.dorlero.libdoyacutils.DorleroLogger;
import com.dorlero.libdoyacutils.NetworkUtility;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Response;

/**
 * Abstract only so that apps subclass it; subclasses can override ready(), the ready* view binders
 * or the save methods to change endpoints or layout wiring.
 */
public abstract class AppSettingBaseActivity extends Activity {

  protected final static String TAG = AppSettingBaseActivity.class.getSimpleName();

  /**
   * Built once when the class loads, as an absolute path to a file directly under the external
   * storage root.
   */
  protected final static String LOG_FILE_PATH =
      Environment.getExternalStorageDirectory().getAbsolutePath() + "/dorlero.txt";

  protected Context mContext;

  protected TextView textViewRemoveCache;
  protected TextView textViewSyncDbStructure;
  protected TextView textViewSendLog;
  protected TextView txUserId;
  protected AlertDialog removeCacheDialog;

  protected RelativeLayout rlDisallowedTermSetter;
  protected RelativeLayout rlDisallowedTermStartSetter;
  protected RelativeLayout rlDisallowedTermEndSetter;
  protected RelativeLayout rlUseNotification;
  protected RelativeLayout rlPushWhenScreenOff;
  protected CheckBox cbUseNotification;
  protected CheckBox cbDisallowedTermSetter;
  protected CheckBox cbPushWhenScreenOff;
  /**
   * The AM/PM marker comes first, then a 12-hour hour with no leading zero. For example, 21:05
   * formats as the Korean afternoon marker followed by 9:05.
   */
  protected SimpleDateFormat timeFormat = new SimpleDateFormat("a h:mm", Locale.KOREA);
  protected TextView tvDisallowedTermStart;
  protected TextView tvDisallowedTermEnd;
  /**
   * These flags tell disallowedTermTimeSetListenerTemplate which end of the quiet-hours term to
   * store and which TextView to refresh.
   */
  protected static final int DISALLOWED_TERM_START_FLAG = 0;
  protected static final int DISALLOWED_TERM_END_FLAG = 1;

  /**
   * Both URLs stay null until ready() runs at the start of onCreate.
   */
  protected String mSaveSettingsUrl;
  protected String mLogFileReceiverUrl;

  /**
   * The listener reads the box's own isChecked() rather than the argument. Both hold the same
   * value. Settings are fetched fresh each time, so a change made elsewhere is not overwritten
   * with stale fields.
   */
  protected CompoundButton.OnCheckedChangeListener cbUseNotificationCheckedChangeListener =
      new CompoundButton.OnCheckedChangeListener() {
        @Override public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
          PushSettings pushSettings = PushSettings.Companion.getSettings(AppSettingBaseActivity.this);
          pushSettings.setAllowNotification(compoundButton.isChecked());
          savePushSettings(pushSettings);
        }
      };

  protected CompoundButton.OnCheckedChangeListener cbWhenScreenOffCheckedChangeListener =
      new CompoundButton.OnCheckedChangeListener() {
        @Override public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
          PushSettings pushSettings = PushSettings.Companion.getSettings(AppSettingBaseActivity.this);
          pushSettings.setAllowWhenScreenOff(compoundButton.isChecked());
          savePushSettings(pushSettings);
        }
      };

  protected CompoundButton.OnCheckedChangeListener cbDisallowedTermSetterCheckedChangeListener =
      new CompoundButton.OnCheckedChangeListener() {
        @Override public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
          PushSettings pushSettings = PushSettings.Companion.getSettings(AppSettingBaseActivity.this);
          pushSettings.setUseDisallowedTerm(compoundButton.isChecked());
          savePushSettings(pushSettings);
        }
      };

  /**
   * The picker opens at the stored start time. The chosen time returns through
   * disallowedTermStartTimeSetListener, which saves it and updates the label.
   */
  protected View.OnClickListener disallowedTermStartSetterListener = new View.OnClickListener() {
    @Override public void onClick(View view) {
      disallowedTermSetterListenerOnClickTemplate(
          PushSettings.Companion.getSettings(AppSettingBaseActivity.this).getDisallowedTermStart(),
          disallowedTermStartTimeSetListener);
    }
  };

  protected View.OnClickListener disallowedTermEndSetterListener = new View.OnClickListener() {
    @Override public void onClick(View view) {
      disallowedTermSetterListenerOnClickTemplate(
          PushSettings.Companion.getSettings(AppSettingBaseActivity.this).getDisallowedTermEnd(),
          disallowedTermEndTimeSetListener);
    }
  };

  protected TimePickerDialog.OnTimeSetListener disallowedTermStartTimeSetListener =
      new TimePickerDialog.OnTimeSetListener() {
        @Override public void onTimeSet(TimePicker timePicker, int hour, int min) {
          disallowedTermTimeSetListenerTemplate(DISALLOWED_TERM_START_FLAG, timePicker, hour, min);
        }
      };

  protected TimePickerDialog.OnTimeSetListener disallowedTermEndTimeSetListener =
      new TimePickerDialog.OnTimeSetListener() {
        @Override public void onTimeSet(TimePicker timePicker, int hour, int min) {
          disallowedTermTimeSetListenerTemplate(DISALLOWED_TERM_END_FLAG, timePicker, hour, min);
        }
      };

  /**
   * Each endpoint is the domain string resource with a path resource appended.
   */
  protected void ready() {
    mSaveSettingsUrl = getString(R.string.domain) + getString(R.string.url__fcm_sync_setting);
    mLogFileReceiverUrl = getString(R.string.domain) + getString(R.string.url__log_file_receiver);
  }

  @Override protected void onCreate(Bundle savedInstanceState) {

    // mContext is set before any handler is created because the dialogs and toasts below are built
    // with it.
    mContext = this;
    ready();
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_app_setting);
    txUserId = (TextView) findViewById(R.id.user_id);
    txUserId.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View view) {

        final AppSettings settings = getSettings();
        if (settings.getUserId().equals("")) {
          String targetUrl = URLEncoder.encode(getString(R.string.url__login));
          Intent intent = new Intent();
          intent.setData(Uri.parse(
              getString(R.string.applink_scheme) + "://webview?url=" + targetUrl));
          startActivity(intent);
        }
      }
    });



    textViewRemoveCache = (TextView) findViewById(R.id.textViewRemoveCache);
    textViewRemoveCache.setOnClickListener(new View.OnClickListener() {
      public void onClick(View view) {

        // Only the confirm button clears the cache. Cancel just closes the dialog.
        AlertDialog.Builder removeCacheDialogBuilder = new AlertDialog.Builder(mContext);

        removeCacheDialogBuilder.setMessage("캐시를 삭제하시겠습니까?")
            .setPositiveButton("확인", new DialogInterface.OnClickListener() {
              @Override public void onClick(DialogInterface dialog, int i) {

                removeAppData(mContext);
                dialog.dismiss();
              }

            }).setNegativeButton("취소", new DialogInterface.OnClickListener() {
          @Override public void onClick(DialogInterface dialog, int i) {
            dialog.dismiss();
          }
        }); // end Button

        removeCacheDialog = removeCacheDialogBuilder.create();
        // With both cancel paths turned off, back and outside touches are ignored, so only the two
        // buttons can close the dialog.
        removeCacheDialog.setCancelable(false);
        removeCacheDialog.setCanceledOnTouchOutside(false);
        removeCacheDialog.show();
      }
    });


    //데이터베이스 구조 갱신.
    textViewSyncDbStructure = (TextView) findViewById(R.id.textViewSyncDbStructure);
    textViewSyncDbStructure.setOnClickListener(new View.OnClickListener() {

      @Override public void onClick(View view) {
        // The spinner is shown, syncStructure runs inside this click handler, and the spinner is
        // dismissed once it returns. A toast then reports completion.
        final ProgressDialog progressDialog = new ProgressDialog(mContext);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setMessage("데이터베이스 준비 중...");
        progressDialog.setCancelable(false);
        progressDialog.show();

        DatabaseBuilder databaseBuilder = new DatabaseBuilder(mContext);
        databaseBuilder.syncStructure();

        progressDialog.dismiss();
        Toast.makeText(mContext, "데이터베이스 갱신이 완료되었습니다.", Toast.LENGTH_SHORT).show();
      }

    });


    //로그 전송
    textViewSendLog = (TextView) findViewById(R.id.textViewSendLog);
    textViewSendLog.setOnClickListener(new View.OnClickListener() {

      @Override public void onClick(View view) {
        String userId = getSettings().getUserId();
        // Without a user id, the device UUID keys the report so the upload still has an
        // identifier.
        if (userId == null || userId.isEmpty()) {
          userId = TemplateUtilityFunctions.getDeviceUUID(mContext);
        }

        final ProgressDialog progressDialog = new ProgressDialog(mContext);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setMessage("파일 업로드 중...");
        progressDialog.setCancelable(false);
        progressDialog.show();

        // OkHttp calls back on a worker thread. Dialog.dismiss can be called from there, but the
        // Toast is posted to the main looper. A failure or an error status only closes the spinner
        // and shows no message.
        DorleroLogger.report(mContext, userId, new Callback() {
          @Override public void onFailure(Call call, IOException e) {
            progressDialog.dismiss();
          }

          @Override public void onResponse(Call call, Response response) throws IOException {
            progressDialog.dismiss();
            // The body is closed before the status check. isSuccessful reads only the status code,
            // so the check still works afterwards.
            response.close();
            if (!response.isSuccessful()) {
              return;
            }
            new Handler(Looper.getMainLooper()).post(new Runnable() {
              @Override public void run() {
                Toast.makeText(mContext, "업로드가 완료되었습니다.", Toast.LENGTH_SHORT).show();
              }
            });
          }
        });
      }
    });


    // The notification, screen-off and quiet-hours controls are bound here. Each binder sets the
    // stored state before attaching its listener.
    readyCbUseNotification();
    readyRlUseNotification();


    readyCbPushWhenScreenOff();
    readyRlPushWhenScreenOff();

    readyRlDisallowedTermSetter();
    readyRlDisallowedTermStartSetter();
    readyRlDisallowedTermEndSetter();

    // The view looked up here is the same user_id view as txUserId. Guests see a non-member label,
    // and signed-in users see their id.
    TextView textView = (TextView) findViewById(R.id.user_id);
    String userId = getSettings().getUserId();
    if (userId.equals("")) {
      textView.setText("비회원");
    } else {
      textView.setText(userId);
    }

    // The two icon views hold glyph text, which renders as icons only once this font is applied.
    Typeface fontAwesomeFont =
        Typeface.createFromAsset(getAssets(), "fontawesome-webfont.ttf");
    ((TextView) findViewById(R.id.disallowed_term_start_icon)).setTypeface(fontAwesomeFont);
    ((TextView) findViewById(R.id.disallowed_term_end_icon)).setTypeface(fontAwesomeFont);
  }

  /**
   * The push settings are sent together with the GCM id stored in AppSettings, so the server can
   * match them to this device.
   */
  protected void savePushSettings(PushSettings pushSettings) {
    pushSettings.saveSettings(this, mSaveSettingsUrl, pushSettings,
        AppSettings.Companion.getSettings(this).getGcmId());
  }

  protected AppSettings getSettings() {
    return AppSettings.Companion.getSettings(this);
  }

  protected void readyRlUseNotification() {
    rlUseNotification = (RelativeLayout) findViewById(R.id.use_notification);
    rlUseNotification.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View view) {
        cbUseNotification.setChecked(!cbUseNotification.isChecked());
      }
    });
  }

  protected void readyCbUseNotification() {
    cbUseNotification = (CheckBox) findViewById(R.id.use_notification_check_box);
    // The stored value is applied before the listener is attached, so loading it does not trigger
    // a save request.
    cbUseNotification.setChecked(
        PushSettings.Companion.getSettings(this).isAllowNotification());
    cbUseNotification.setOnCheckedChangeListener(cbUseNotificationCheckedChangeListener);
  }

  protected void readyRlPushWhenScreenOff() {
    rlPushWhenScreenOff = (RelativeLayout) findViewById(R.id.push_when_screen_off_setter);
    rlPushWhenScreenOff.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View view) {
        cbPushWhenScreenOff.setChecked(!cbPushWhenScreenOff.isChecked());
      }
    });
  }

  protected void readyCbPushWhenScreenOff() {
    cbPushWhenScreenOff = (CheckBox) findViewById(R.id.push_when_screen_off_setter_check_box);
    cbPushWhenScreenOff.setChecked(
        PushSettings.Companion.getSettings(this).isAllowWhenScreenOff());
    cbPushWhenScreenOff.setOnCheckedChangeListener(cbWhenScreenOffCheckedChangeListener);
  }

  /**
   * The checkbox and its row are bound in one method, with the same state-before-listener order as
   * the other toggles.
   */
  protected void readyRlDisallowedTermSetter() {
    cbDisallowedTermSetter = (CheckBox) findViewById(R.id.disallowed_term_setter_check_box);
    cbDisallowedTermSetter.setChecked(
        PushSettings.Companion.getSettings(this).isUseDisallowedTerm());
    cbDisallowedTermSetter.setOnCheckedChangeListener(cbDisallowedTermSetterCheckedChangeListener);

    rlDisallowedTermSetter = (RelativeLayout) findViewById(R.id.disallowed_term_setter);
    rlDisallowedTermSetter.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View view) {
        cbDisallowedTermSetter.setChecked(!cbDisallowedTermSetter.isChecked());
      }
    });
  }

  protected void readyRlDisallowedTermStartSetter() {
    tvDisallowedTermStart = (TextView) findViewById(R.id.disallowed_term_start_text);
    // The label starts from the stored start time in timeFormat, and the time-set listener keeps
    // it current.
    tvDisallowedTermStart.setText(timeFormat.format(
        PushSettings.Companion.getSettings(this).getDisallowedTermStart()));

    rlDisallowedTermStartSetter =
        (RelativeLayout) findViewById(R.id.disallowed_term_start_setter);
    rlDisallowedTermStartSetter.setOnClickListener(disallowedTermStartSetterListener);
  }

  protected void readyRlDisallowedTermEndSetter() {
    tvDisallowedTermEnd = (TextView) findViewById(R.id.disallowed_term_end_text);
    tvDisallowedTermEnd.setText(timeFormat.format(
        PushSettings.Companion.getSettings(this).getDisallowedTermEnd()));

    rlDisallowedTermEndSetter =
        (RelativeLayout) findViewById(R.id.disallowed_term_end_setter);
    rlDisallowedTermEndSetter.setOnClickListener(disallowedTermEndSetterListener);
  }

  /**
   * Hour and minute are read from the stored Date in the default time zone. The final false sets
   * the picker to 12-hour mode, matching timeFormat.
   */
  protected void disallowedTermSetterListenerOnClickTemplate(Date date,
      TimePickerDialog.OnTimeSetListener listener) {
    GregorianCalendar calendar = new GregorianCalendar();
    calendar.setTime(date);
    TimePickerDialog dialog =
        new TimePickerDialog(this, listener, calendar.get(Calendar.HOUR_OF_DAY),
            calendar.get(Calendar.MINUTE), false);
    dialog.show();
  }

  protected void disallowedTermTimeSetListenerTemplate(int termFlag, TimePicker timePicker,
      int hour, int min) {
    // The calendar starts at the current moment, and only hour and minute are replaced. So picking
    // 22:30 at 14:05:17 stores today at 22:30:17. Date, seconds and milliseconds come from now.
    Calendar calendar = new GregorianCalendar();
    calendar.set(Calendar.HOUR_OF_DAY, hour);
    calendar.set(Calendar.MINUTE, min);

    TextView targetTextView = null;
    PushSettings pushSettings = PushSettings.Companion.getSettings(this);
    // With a flag other than the two constants, no field changes, but the settings are still saved
    // and no label is updated.
    if (termFlag == DISALLOWED_TERM_START_FLAG) {
      targetTextView = tvDisallowedTermStart;
      pushSettings.setDisallowedTermStart(calendar.getTime());
    } else if (termFlag == DISALLOWED_TERM_END_FLAG) {
      targetTextView = tvDisallowedTermEnd;
      pushSettings.setDisallowedTermEnd(calendar.getTime());
    }
    pushSettings.saveSettings(this, mSaveSettingsUrl, pushSettings,
        AppSettings.Companion.getSettings(this).getGcmId());
    if (targetTextView != null) {
      targetTextView.setText(timeFormat.format(calendar.getTime()));
    }
  }

  /**
   * A new OkHttpClient is created for every call. The map carries only userId and gcmId.
   */
  protected void saveSettings(AppSettings settings) {
    NetworkUtility.Companion.post(mSaveSettingsUrl, makeSettingQueryMap(settings), null,
        new OkHttpClient());
  }

  protected Map<String, String> makeSettingQueryMap(
      AppSettings settings) {

    Map<String, String> requestParameters = new HashMap<>();

    // The user id comes from AccountManager, not from the settings argument; only gcmId is read
    // from settings.
    requestParameters.put("userId", AccountManager.getInstance(this).userId());
    requestParameters.put("gcmId", settings.getGcmId());

    return requestParameters;
  }

  /**
   * The cache directory itself is deleted along with its contents. Any exception skips the toast.
   */
  private static void removeAppData(Context context) {

    try {
      File dir = context.getCacheDir();
      if (dir != null && dir.isDirectory()) {
        deleteDir(dir);
      }
      Toast.makeText(context, "캐시가 삭제되었습니다.", Toast.LENGTH_SHORT).show();
    } catch (Exception e) {
    }
  }

  /**
   * Deletion is depth-first: children go before their parent, because a directory deletes only
   * when empty. For cache/a/b.txt the order is b.txt, then a, then cache. The first failed delete
   * stops the walk and returns false. A plain file skips the loop and is deleted directly.
   */
  private static boolean deleteDir(File dir) {
    if (dir != null && dir.isDirectory()) {
      String[] children = dir.list();
      for (int i = 0; i < children.length; i++) {
        boolean success = deleteDir(new File(dir, children[i]));
        if (!success) {
          return false;
        }
      }
    }

    // 디렉터리가 비어 있습니다. 디렉터리 또는 파일(dir)을 삭제합니다.
    return dir.delete();
  }

  /**
   * Keeps the dialog's item list so a subclass's onClick can read it together with the which index
   * the dialog passes.
   */
  protected abstract static class ModeSelectListener
      implements DialogInterface.OnClickListener {
    protected List<TextRadioItem> items;

    protected ModeSelectListener(List<TextRadioItem> items) {
      this.items = items;
    }

    @Override public abstract void onClick(DialogInterface dialog, int which);
  }
}
