/*
 * Lets the user turn each kind of push message on or off and choose a daily window for receiving
 * them. initData loads the message types from the local database into messageSettingList, and the
 * inner adapter draws one switch per type. Each switch change stores its type, state and row id in
 * shared fields and then calls switchMessageType("info"), whose reply handler writes that state
 * back to the database row. The time dialog builds its hour lists from the stored "push_time"
 * value and tracks picks through preStart/preEnd and the isFirst flags. On confirm it posts the
 * window with switchMessageType("time") and saves it locally.
 */
package com.velnenix.work.activity.uploadhomework;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ab.http.AbHttpClient;
import com.ab.http.AbRequestParams;
import com.ab.http.AbStringHttpResponseListener;
import com.velnenix.work.R;
import com.velnenix.work.activity.BaseActivity;
import com.velnenix.work.adapter.SettingTimeAdapter;
import com.velnenix.work.common.Constant;
import com.velnenix.work.model.ModelPushMessageSettingArray;
import com.velnenix.work.model.ModelSettingTime;
import com.velnenix.work.util.DatabaseManager;
import com.velnenix.work.util.ParamSignUtil;
import com.velnenix.work.view.SwitchButton;

import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONObject;

public class MessageSettingActivity extends BaseActivity {
    private ListView lv_message_type;
    private MessageTypeAdapter messageTypeAdapter;
    private ArrayList<ModelPushMessageSettingArray.MessageSetting> messageSettingList = new ArrayList<ModelPushMessageSettingArray.MessageSetting>();

    private TextView tv_message_accept_time;
    private RelativeLayout rl_message_accept_time;

    /**
     * Index of the last item clicked in each dialog list; only read after the first click of the
     * current opening.
     */
    private int preStart = 0;
    private int preEnd = 0;

    /**
     * Times chosen as "H:00" strings; the confirm button sends nothing while either is still
     * empty.
     */
    private String startTime = "";
    private String endTime = "";
    /**
     * Request payloads, each set just before switchMessageType reads it.
     */
    private String info = null;
    private String time = null;

    private boolean isFirstTimeStart = true;
    private boolean isFirstTimeEnd = true;

    private ModelSettingTime preStartTime;
    private ModelSettingTime preEndTime;
    /**
     * Row id and state of the last toggled switch, read by the reply handler when the answer
     * arrives, not when the request is sent.
     */
    private int onSwitchedId = 0;
    private String onSwitchStatus = "1";// 0:接收 1：不接收
    private AlertDialog settingTimeDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initViews();
        bindEvents();
        initData();
    }

    @Override
    public int getMainContentLayout() {
        return R.layout.activity_message_setting;
    }

    @Override
    public void initViews() {
        lv_message_type = (ListView) findViewById(R.id.lv_message_type);
        messageTypeAdapter = new MessageTypeAdapter();
        lv_message_type.setAdapter(messageTypeAdapter);
        tv_message_accept_time = (TextView) findViewById(R.id.tv_message_accept_time);
        rl_message_accept_time = (RelativeLayout) findViewById(R.id.rl_message_accept_time);
        // Shows the stored window in the same "start~end" form that showSettingTimeDialog parses,
        // such as "8:00~20:00".
        tv_message_accept_time.setText(mData.getString("push_time"));

    }

    @Override
    public void bindEvents() {
        super.bindEvents();
        setTitle("消息设置", new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                finish();
            }
        }, null, null, null);
        rl_message_accept_time.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showSettingTimeDialog();
            }
        });
    }

    @Override
    public void initData() {
        super.initData();
        DatabaseManager dbManager = new DatabaseManager(this);
        // Replaces the list object; the adapter reads this field on every call, so the rows shown
        // come from the database.
        messageSettingList = dbManager.queryAll();
    }

    private class MessageTypeAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return messageSettingList.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // A new row is inflated on every call, so each row gets its own switch and listener
            // bound to this position.
            View view = getLayoutInflater().inflate(R.layout.item_activity_message_setting_item, null);
            TextView tv_message_type_name = (TextView) view.findViewById(R.id.tv_message_type_name);
            SwitchButton switchButton = (SwitchButton) view.findViewById(R.id.switch_button);
            final ModelPushMessageSettingArray.MessageSetting messageSetting = messageSettingList.get(position);
            tv_message_type_name.setText(messageSetting.getName());
            // State "1" means not receiving and shows the switch off; any other value shows it on.
            switchButton.setButtonStatus(messageSetting.getState().equals("1") ? false : true);
            switchButton.setOnChangeListener(new SwitchButton.OnChangeListener() {

                @Override
                public void onChange(SwitchButton sb, boolean state) {
                    String type = messageSettingList.get(position).getType();
                    // Switch on maps to "0" (receive), off to "1"; for example, turning type "3"
                    // on gives info "3,0".
                    String s = (state ? "0" : "1");
                    onSwitchStatus = s;
                    // A redrawn row shows the switch as it was left.
                    messageSetting.setState(s);
                    onSwitchedId = messageSetting.getId();
                    info =  type +","+s;
                    switchMessageType("info");
                }

            });
            return view;
        }

    }

    /**
     * The parameters go into a TreeMap, so they are kept in key order when
     * ParamSignUtil.preparePostParam processes them; its result replaces the map. Any dealType
     * other than "info" sends the time field instead of info.
     */
    public void switchMessageType(final String dealType) {

        Map<String, String> params = new TreeMap<String, String>();
        // 拼接参数
        params.put("access_token", mData.getString("access_token"));
        params.put("client_id", "YOUR_CLIENT_ID");
        params.put("userid", mData.getUser().uid);
        if (dealType.equals("info")) {
            params.put("info", info);
        } else {
            params.put("time", time);
        }
        params.put("deal", dealType);
        params = ParamSignUtil.preparePostParam(params);

        AbRequestParams abParams = new AbRequestParams(params);
        AbHttpClient abHttpClient = new AbHttpClient(this);
        abHttpClient.post(Constant.BASE_URL + Constant.POST_PUSH_MESSAGE_SET, abParams, new AbStringHttpResponseListener() {

            @Override
            public void onStart() {
                super.onStart();
                MessageSettingActivity.this.showProgress();
            }

            @Override
            public void onSuccess(int statusCode, String content) {
                super.onSuccess(statusCode, content);
                MessageSettingActivity.this.hideProgress();
               
                try {
                    JSONObject obj;
                    // Skips any text before the first {"response object; if that marker is
                    // missing, substring(-1) throws and the catch below leaves the database
                    // unchanged.
                    String s = content.substring(content.indexOf("{\"response"));
                    obj = new JSONObject(s).getJSONObject("response");
                    
                    // Only switch changes are written to the database here; a time change is saved
                    // by the confirm handler before any reply arrives.
                    if(dealType.equals("info")){
                        DatabaseManager mDatabaseManager = new DatabaseManager(MessageSettingActivity.this);
                        ContentValues cv = new ContentValues();
                        cv.put("state", onSwitchStatus);
                        String[] args = {onSwitchedId+""};
                        // Updates the row whose id equals the last toggled switch's id, e.g. id 5
                        // gets args {"5"}.
                        mDatabaseManager.update(cv, "id=?", args);
                    }

                } catch (Exception e) {
                    // A reply that cannot be parsed is only logged; the user sees no message and
                    // the switch keeps its new position.
                    e.printStackTrace();
                    
                }
            }

            @Override
            public void onFailure(int statusCode, String content, Throwable error) {
                super.onFailure(statusCode, content, error);
                MessageSettingActivity.this.hideProgress();

                // Every branch shows the same timeout toast.
                if (!TextUtils.isEmpty(mToken)) {
                    if (statusCode != 601) {
                        Toast.makeText(getApplicationContext(), "网络连接超时", Toast.LENGTH_SHORT).show();

                    } else {
                        Toast.makeText(getApplicationContext(), "网络连接超时", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(getApplicationContext(), "网络连接超时", Toast.LENGTH_SHORT).show();
                }

                if (mStatusTip != null) {
                    mStatusTip.hideProgress();
                }
            }
        });
    }

    /**
     * The dialog and both hour lists are built anew on each opening.
     */
    public void showSettingTimeDialog() {
        settingTimeDialog = new AlertDialog.Builder(this).create();
        settingTimeDialog.setCanceledOnTouchOutside(false);

        settingTimeDialog.show();

        Window window = settingTimeDialog.getWindow();
        window.setContentView(R.layout.dialog_setting_time);

        ListView lvStartTime = (ListView) window.findViewById(R.id.lv_startTime);
        ListView lvEndTime = (ListView) window.findViewById(R.id.lv_endTime);

        TextView tvSettingTimeConfirm = (TextView) window.findViewById(R.id.tv_setting_time_confirm);

        ArrayList<ModelSettingTime> startTimes = new ArrayList<ModelSettingTime>();
        ArrayList<ModelSettingTime> endTimes = new ArrayList<ModelSettingTime>();

        // Splits the stored window, e.g. "9:00~21:00" gives ["9:00", "21:00"].
        String[] netTime = mData.getString("push_time").split("~");

        int startHour = 8;
        int endHour = 20;
        if (netTime != null) {
            // Drops the last three characters (":00") and parses the hour, so "9:00" gives 9 and
            // "21:00" gives 21.
            startHour = Integer.valueOf(netTime[0].substring(0, netTime[0].length() - 3));
            endHour = Integer.valueOf(netTime[1].substring(0, netTime[1].length() - 3));
        }

        // Each opening starts again from the items marked below.
        isFirstTimeStart = true;
        isFirstTimeEnd = true;
        // Start hours run 8 to 14 and end hours 18 to 24. Only the item matching the stored hour
        // is marked and kept as preStartTime or preEndTime. A stored hour outside the range marks
        // none and leaves startTime or endTime as they were.
        for (int i = 8; i <= 14; i++) {
            if (startHour == i) {
                preStartTime = new ModelSettingTime(i + ":00", true);
                startTimes.add(preStartTime);
                // Resetting startTime to the stored hour lets a confirm without any click send the
                // current window again.
                startTime = startHour + ":00";
            } else {
                startTimes.add(new ModelSettingTime(i + ":00", false));
            }
        }

        for (int i = 18; i <= 24; i++) {
            if (endHour == i) {
                preEndTime = new ModelSettingTime(i + ":00", true);
                endTimes.add(preEndTime);
                endTime = endHour + ":00";
            } else {
                endTimes.add(new ModelSettingTime(i + ":00", false));
            }
        }

        final SettingTimeAdapter timeStartAdapter = new SettingTimeAdapter(this, startTimes);
        lvStartTime.setAdapter(timeStartAdapter);

        lvStartTime.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long arg3) {
                // On the first click the previous selection is the item marked while the list was
                // built, not index preStart, which may hold an earlier opening's pick. Later clicks
                // look it up by preStart.
                if (isFirstTimeStart) {
                    isFirstTimeStart = false;
                } else {
                    preStartTime = (ModelSettingTime) parent.getItemAtPosition(preStart);
                }
                // Clears the old mark before setting the new one, so only one hour stays selected
                // after the redraw.
                preStartTime.setSelected(false);
                ModelSettingTime currentTime = (ModelSettingTime) parent.getItemAtPosition(position);
                currentTime.setSelected(true);
                // Saved so the next click can find the previous pick by index.
                preStart = position;
                timeStartAdapter.notifyDataSetChanged();
                startTime = currentTime.getTime();
            }
        });

        final SettingTimeAdapter timeEndAdapter = new SettingTimeAdapter(this, endTimes);
        lvEndTime.setAdapter(timeEndAdapter);
        lvEndTime.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long arg3) {
                // Works the same way as the start list, using preEnd and preEndTime.
                if (isFirstTimeEnd) {
                    isFirstTimeEnd = false;
                } else {
                    preEndTime = (ModelSettingTime) parent.getItemAtPosition(preEnd);
                }
                preEndTime.setSelected(false);
                ModelSettingTime currentTime = (ModelSettingTime) parent.getItemAtPosition(position);
                currentTime.setSelected(true);
                preEnd = position;
                timeEndAdapter.notifyDataSetChanged();
                endTime = currentTime.getTime();

            }
        });

        tvSettingTimeConfirm.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // With either time empty the click does nothing and the dialog stays open, since
                // touching outside does not close it.
                if (!startTime.equals("") && !endTime.equals("")) {
                    // Builds the same "start~end" form parsed above, e.g. "9:00~21:00", so the
                    // next opening marks these hours.
                    time = startTime + "~" + endTime;
                    switchMessageType("time");
                    // The dialog closes and the new window is shown and stored as soon as the
                    // request is sent, whatever the server replies.
                    settingTimeDialog.dismiss();
                    tv_message_accept_time.setText(time);
                    mData.putString("push_time", time);
                }
            }
        });

    }

}
