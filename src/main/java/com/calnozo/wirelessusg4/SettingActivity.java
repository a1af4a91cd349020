/*
 * Lets the user pick a wireless channel and set frequency, information display, test mode and
 * needle options, returning the chosen channel as the activity result. initViews builds the
 * channel list from the intent's "is5g" and "channel" extras, turns the incoming channel number
 * into a 1-based list position and feeds the picker. The picker listener parses the channel number
 * back out of the chosen label into selectedChannel, which confirm returns under "channel". The
 * frequency buttons and the two switches write their settings as soon as they change, so cancel
 * does not undo them.
 */
package com.calnozo.wirelessusg4;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.calnozo.wirelessusg4.AppResources.LayoutIds;
import com.calnozo.wirelessusg4.AppResources.ViewIds;
import com.calnozo.wirelessusg4.loop_view.LoopView;

import loop.LoopListener;
import app.model.AppSettings;
import ultrasound.PreferenceStore;

import java.util.ArrayList;

public class SettingActivity extends Activity implements View.OnClickListener {
    public static final int REQUEST_CODE = 10021;
    public TextView cancelButton;
    public TextView confirmButton;

    /**
     * Channel number returned on confirm. It starts at 1 and changes in this class through the
     * picker listener.
     */
    public int selectedChannel = 1;
    public boolean showInformation;
    public boolean is5g;
    public LoopView channelPicker;
    public ArrayList<String> channelList;
    public int channelIndex;
    public TextView valueLabel;
    public TextView increaseButton;
    public TextView decreaseButton;
    public Switch showInfoSwitch;
    public Switch secondSwitch;
    public Switch fourthSwitch;
    public Switch thirdSwitch;
    public Switch featureSwitch;
    public LinearLayout needleLayout;

    public static void setSelectedChannel(SettingActivity settingActivity,
                                          int selectedChannel) {
        settingActivity.selectedChannel = selectedChannel;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.activity_setting);
        initViews();
    }

    public void initViews() {
        cancelButton = (TextView) findViewById(ViewIds.setting_cancel);
        cancelButton.setOnClickListener(this);

        confirmButton = (TextView) findViewById(ViewIds.setting_confirm);
        confirmButton.setOnClickListener(this);

        channelPicker = (LoopView) findViewById(ViewIds.channel_picker);
        valueLabel = (TextView) findViewById(ViewIds.frequency_value);
        valueLabel.setText("" + AppConfig.frequency);
        increaseButton = (TextView) findViewById(ViewIds.frequency_increase);
        increaseButton.setOnClickListener(this);
        decreaseButton = (TextView) findViewById(ViewIds.frequency_decrease);
        decreaseButton.setOnClickListener(this);

        showInfoSwitch = (Switch) findViewById(ViewIds.show_info_switch);
        // Passes null for the context; MyApplication.onCreate has already obtained the store with
        // the application context.
        showInformation = PreferenceStore.getInstance(null).getBoolean("SHOW_INFORMATION", false);
        showInfoSwitch.setChecked(showInformation);
        showInfoSwitch
                .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(
                            CompoundButton buttonView,
                            boolean isChecked) {
                        showInformation = isChecked;
                        PreferenceStore.getInstance(null).putBoolean("SHOW_INFORMATION", isChecked);
                    }
                });

        needleLayout = (LinearLayout) findViewById(ViewIds.needle_layout);
        // The needle row appears only when the launcher sets "needle_enable" to true.
        boolean needle = getIntent().getBooleanExtra("needle_enable", false);
        if (needle) {
            needleLayout.setVisibility(View.VISIBLE);
        } else {
            needleLayout.setVisibility(View.GONE);
        }
        featureSwitch = (Switch) findViewById(ViewIds.test_mode_switch);
        featureSwitch.setChecked(AppSettings.isTestMode());
        featureSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                AppSettings.setTestMode(isChecked);
            }
        });

        // Holds the incoming channel number, default 1, which is then turned into a 1-based
        // position in channelList.
        channelIndex = getIntent().getIntExtra("channel", 1);

        channelList = new ArrayList<String>();
        is5g = getIntent().getBooleanExtra("is5g", false);
        // With 5G the list holds eight 5G entries followed by thirteen 2.4G entries, 21 in all.
        // Without 5G it holds only the thirteen 2.4G entries, where channel n already sits at
        // position n.
        if (is5g) {
            channelList.add(new String("5G CHANNEL 40"));
            channelList.add(new String("5G CHANNEL 44"));
            channelList.add(new String("5G CHANNEL 48"));
            channelList.add(new String("5G CHANNEL 149"));
            channelList.add(new String("5G CHANNEL 153"));
            channelList.add(new String("5G CHANNEL 157"));
            channelList.add(new String("5G CHANNEL 161"));
            channelList.add(new String("5G CHANNEL 165"));
        }
        for (int i = 1; i <= 13; i++) {
            channelList.add(new String("2.4G CHANNEL " + i));
        }
        // Finds the entry ending in a space plus the channel number. Channel 149 is entry 3 and
        // becomes position 4, and 2.4G channel 6 is entry 13 and becomes position 14. If nothing
        // matches, the channel number itself is kept as the position.
        if (is5g) {
            for (int i = 0; i < channelList.size(); i++) {
                if (channelList.get(i).endsWith(" " + channelIndex)) {
                    channelIndex = i + 1;
                    break;
                }
            }
        }
        channelPicker.setListener(new LoopListener() {
            @Override
            public void onItemSelected(int index) {
                // The text after "CHANNEL " (eight characters) is the channel number, so "5G
                // CHANNEL 149" gives 149 and "2.4G CHANNEL 6" gives 6.
                String channelString = channelList.get(index);
                int i = channelString.indexOf("CHANNEL ");
                channelString = channelString.substring(i + 8);
                setSelectedChannel(SettingActivity.this, Integer.parseInt(channelString));
            }
        });

        // Items are set before the position calls below. setInitPosition takes a 0-based index,
        // hence channelIndex - 1.
        channelPicker.setItems(channelList);
        channelPicker.setTextSize(18f);
        channelPicker.refresh();
        channelPicker.setChannelMode(is5g, channelIndex);
        channelPicker.setInitPosition(channelIndex - 1);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == ViewIds.setting_cancel) {
            finish();
        } else if (id == ViewIds.setting_confirm) {
            // The launching intent is returned with "channel" overwritten by selectedChannel.
            Intent data = this.getIntent();
            Bundle bundle = new Bundle();
            bundle.putInt("channel", selectedChannel);
            data.putExtras(bundle);
            this.setResult(RESULT_OK, data);
            finish();
        } else if (id == ViewIds.frequency_increase) {
            // Increase cycles 100, 200, 500, 1000 and back to 100. Any other value resets to 100.
            // AppConfig.frequency changes immediately, even if the user then cancels, under each
            // name the cine loop count is read by.
            int frequency;
            switch (AppConfig.frequency) {
                case 1000:
                    frequency = 100;
                    valueLabel.setText("" + frequency);
                    break;
                case 500:
                    frequency = 1000;
                    valueLabel.setText("" + frequency);
                    break;
                case 200:
                    frequency = 500;
                    valueLabel.setText("" + frequency);
                    break;
                case 100:
                    frequency = 200;
                    valueLabel.setText("" + frequency);
                    break;
                default:
                    frequency = 100;
                    valueLabel.setText("" + frequency);
                    break;
            }
            AppConfig.frequency = AppConfig.cineLoopCount = AppConfig.maxCacheSize = AppConfig.maxFrames = frequency;
        } else if (id == ViewIds.frequency_decrease) {
            // Decrease cycles 1000, 500, 200, 100 and back to 1000, and any other value resets to
            // 100. The same four fields are updated together as in the increase branch.
            int frequency;
            switch (AppConfig.frequency) {
                case 1000:
                    frequency = 500;
                    valueLabel.setText("" + frequency);
                    break;
                case 500:
                    frequency = 200;
                    valueLabel.setText("" + frequency);
                    break;
                case 200:
                    frequency = 100;
                    valueLabel.setText("" + frequency);
                    break;
                case 100:
                    frequency = 1000;
                    valueLabel.setText("" + frequency);
                    break;
                default:
                    frequency = 100;
                    valueLabel.setText("" + frequency);
                    break;
            }
            AppConfig.frequency = AppConfig.cineLoopCount = AppConfig.maxCacheSize = AppConfig.maxFrames = frequency;
        }
    }
}
