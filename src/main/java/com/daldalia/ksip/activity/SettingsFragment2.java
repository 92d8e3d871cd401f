/*
 * Shows and edits two auto-connect modes that cannot both be on: one for a single selected line,
 * one for a set of lines. Each mode has a switch, a scope row and an interval row, and the
 * many-line mode also has a loop-mode row. onCreateView inflates the layout. loadSettings then
 * copies the stored SettingsPrefs values into the widgets and the AppController, and bindListeners
 * attaches the handlers after that. Every change is written to both SettingsPrefs and the
 * AppController. Handlers refuse with a toast while isVpnConnected is true. onResume refreshes the
 * line labels.
 */
package com.daldalia.ksip.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.PopupWindow;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.daldalia.ksip.AppController;
import com.daldalia.ksip.R;
import com.daldalia.ksip.database.DatabaseHelper;
import com.daldalia.ksip.f.VpnLine;
import com.daldalia.ksip.util.SettingsPrefs;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

/**
 * Rows are black with arrow2 while their switch is on, and grey (#cccccc) with arrow1 while it is
 * off; clicks on rows of a switched-off mode do nothing.
 */
public class SettingsFragment2 extends Fragment{
    private LinearLayout oneLineScopeLayout;
    private LinearLayout manyLineScopeLayout;
    private LinearLayout oneLineTimeLayout;
    private LinearLayout manyLineTimeLayout;
    private LinearLayout manyLineLoopModeLayout;
    private ImageView oneLineScopeArrow;
    private ImageView manyLineScopeArrow;
    private ImageView oneLineTimeArrow;
    private ImageView manyLineTimeArrow;
    private ImageView manyLineLoopModeArrow;
    private Switch oneLineAutoSwitch;
    private Switch manyLineAutoSwitch;
    private TextView oneLineScopeText;
    private TextView oneLineScopeName;
    private TextView manyLineScopeName;
    private TextView oneLineTimeText;
    private TextView manyLineScopeText;
    private TextView manyLineTimeText;
    private TextView manyLineLoopModeText;
    /**
     * Set from the AppController each time the matching popup opens, and used only to seed that
     * popup's edit text and picker.
     */
    private int oneLineInterval;
    private int manyLineInterval;
    /**
     * Lower bound in seconds for both pickers and both OK checks, copied from
     * app.getRefreshInterval() in loadSettings; it also appears in the popup title and the error
     * toast.
     */
    private int minInterval;
    /**
     * Static, so one reference is shared by every instance of this fragment; it is replaced with a
     * new DatabaseHelper before each lookup.
     */
    static DatabaseHelper lineStore = null;
    /**
     * Row found for the AppController's selected host name, or null if none matched;
     * isVpnConnected compares the connected line against it.
     */
    private VpnLine selectedLine = null;
    /**
     * Only its size is read, to choose between the selected and unselected many-line labels.
     */
    private List<VpnLine> lines;
    /**
     * Holds the most recently opened interval popup; both popups assign it, and their buttons
     * dismiss whatever it holds.
     */
    private PopupWindow popupWindow;
    /**
     * Parallel to loopModeValues: a dialog position indexes this array for the label and
     * loopModeValues for the stored mode, so a stored mode must be 0 or 1 to be shown.
     */
    private String[] loopModeNames = new String[]{ "顺序连接", "随机连接" };
    private int[] loopModeValues = new int[]{ 0, 1 };
    /**
     * Checked position for the loop-mode dialog, reloaded from the AppController each time the
     * dialog opens.
     */
    private int loopModeIndex;

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false; the fragment framework attaches the returned view to container
        // itself.
        View v = inflater.inflate(R.layout.set2, container, false);
        oneLineScopeArrow = v.findViewById(R.id.setonelinescopeimg);
        oneLineTimeArrow = v.findViewById(R.id.setonelinetimeimg);
        manyLineScopeArrow = v.findViewById(R.id.setmanylinescopeimg);
        manyLineTimeArrow = v.findViewById(R.id.setmanylinetimeimg);
        manyLineLoopModeArrow = v.findViewById(R.id.setmanylineloopmodeimg);
        oneLineTimeLayout = v.findViewById(R.id.setonelinetimelayout);
        manyLineTimeLayout = v.findViewById(R.id.setmanylinetimelayout);
        manyLineLoopModeLayout = v.findViewById(R.id.setmanylineloopmodelayout);
        oneLineScopeLayout = v.findViewById(R.id.setonelinescopelayout);
        manyLineScopeLayout = v.findViewById(R.id.setmanylinescopelayout);
        oneLineAutoSwitch = v.findViewById(R.id.setonelineautoswitch);
        manyLineAutoSwitch = v.findViewById(R.id.setmanylineautoswitch);
        oneLineScopeText = v.findViewById(R.id.setonelinescopetxt);
        oneLineScopeName = v.findViewById(R.id.setonelinescopename);
        manyLineScopeName = v.findViewById(R.id.setmanylinescopename);
        oneLineTimeText = v.findViewById(R.id.setonelinetimetxt);
        manyLineScopeText = v.findViewById(R.id.setmanylinescopetxt);
        manyLineTimeText = v.findViewById(R.id.setmanylinetimetxt);
        manyLineLoopModeText = v.findViewById(R.id.setmanylineloopmodetxt);
        
        // 读取设置
        loadSettings();
        
        // 绑定点击事件
        bindListeners();

        // loadSettings runs before bindListeners, so its setChecked calls happen while no change
        // listener is set and do not trigger the VPN check or writes back to SettingsPrefs.
        return v;
    }

    @Override
    public void onResume() {
        // Repeats the label logic of loadSettings, so a line chosen in LineActivity or
        // MyLineActivity shows up when this fragment becomes visible again.
        super.onResume();

        // 重新读取线路并重新显示
        AppController app = (AppController) getActivity().getApplicationContext();
        // The selected name is used as a host name, the key that findServerByHostName searches by.
        String scopeHost = app.getSelectedLineName();
        // An empty host from app.getSelectedLineName() skips the database lookup and shows the
        // unselected label.
        if (!TextUtils.isEmpty(scopeHost)) {
            lineStore = new DatabaseHelper(getContext());
            selectedLine = lineStore.findServerByHostName(scopeHost);
            // A row whose name and host are both empty counts as no selection. Example: name A
            // with host h1 shows "[ A -> h1 ]".
            if(selectedLine != null && (!TextUtils.isEmpty(selectedLine.getName()) || !TextUtils.isEmpty(selectedLine.getHostName()))){
                oneLineScopeName.setText("[ " + selectedLine.getName() + " -> " + selectedLine.getHostName() + " ]");
            }else{
                oneLineScopeName.setText("[ 未选择线路 ]");
            }

        } else {
            oneLineScopeName.setText("[ 未选择线路 ]");

        }
        // The many-line label depends only on whether getMyLinesInServers returns any rows; the
        // result must not be null, since size() is called directly.
        lineStore = new DatabaseHelper(getContext());
        lines = lineStore.getMyLinesInServers();
        if(lines.size() == 0){
            manyLineScopeName.setText("[ 未选择线路 ]");
        }else{
            manyLineScopeName.setText("[ 已选择线路 ]");
        }
    }

    /**
     * Pushes each stored value into its widget and also into the AppController, so the controller
     * matches SettingsPrefs even if no setting is touched later. Every text view must already be
     * bound, since this writes to them directly.
     */
    private void loadSettings() {
        AppController app = (AppController) getActivity().getApplicationContext();
        // 单线路自动开关状态
        oneLineAutoSwitch.setChecked(SettingsPrefs.isOneLineAuto());
        app.setOneLineAutoEnabled(SettingsPrefs.isOneLineAuto());
        // minInterval is set only here, so both popups and both OK checks use the value read when
        // the view was created.
        minInterval = app.getRefreshInterval();
        String scopeHost = app.getSelectedLineName();
        if (!TextUtils.isEmpty(scopeHost)) {
            lineStore = new DatabaseHelper(getContext());
            selectedLine = lineStore.findServerByHostName(scopeHost);
            if(selectedLine != null && (!TextUtils.isEmpty(selectedLine.getName()) || !TextUtils.isEmpty(selectedLine.getHostName()))){
                oneLineScopeName.setText("[ " + selectedLine.getName() + " -> " + selectedLine.getHostName() + " ]");
            }else{
                oneLineScopeName.setText("[ 未选择线路 ]");
            }

        } else {
            oneLineScopeName.setText("[ 未选择线路 ]");

        }
        lineStore = new DatabaseHelper(getContext());
        lines = lineStore.getMyLinesInServers();
        if(lines.size() == 0){
            manyLineScopeName.setText("[ 未选择线路 ]");
        }else{
            manyLineScopeName.setText("[ 已选择线路 ]");
        }
        // The interval label shows the stored whole number of seconds, e.g. a stored 60 shows 60
        // with the seconds suffix.
        oneLineTimeText.setText("设置间隔时间    [ " + SettingsPrefs.getOneLineTime() + "秒 ]");
        app.setOneLineInterval(SettingsPrefs.getOneLineTime());
        // The colours and arrows follow the switch state just loaded, using the same black/arrow2
        // and grey/arrow1 pairs the switch handlers apply.
        if (oneLineAutoSwitch.isChecked()) {

            oneLineScopeText.setTextColor(Color.parseColor("#000000"));
            oneLineScopeName.setTextColor(Color.parseColor("#000000"));
            oneLineTimeText.setTextColor(Color.parseColor("#000000"));
            oneLineScopeArrow.setImageResource(R.drawable.arrow2);
            oneLineTimeArrow.setImageResource(R.drawable.arrow2);
        } else {

            oneLineScopeText.setTextColor(Color.parseColor("#cccccc"));
            oneLineScopeName.setTextColor(Color.parseColor("#cccccc"));
            oneLineTimeText.setTextColor(Color.parseColor("#cccccc"));
            oneLineScopeArrow.setImageResource(R.drawable.arrow1);
            oneLineTimeArrow.setImageResource(R.drawable.arrow1);
        }

        manyLineAutoSwitch.setChecked(SettingsPrefs.isManyLineAuto());
        app.setManyLineAutoEnabled(SettingsPrefs.isManyLineAuto());
        manyLineTimeText.setText("设置间隔时间    [ " + SettingsPrefs.getManyLineTime() + "秒 ]");
        app.setManyLineInterval(SettingsPrefs.getManyLineTime());
        // getManyLineLoopMode must return 0 or 1 here; any other value throws
        // ArrayIndexOutOfBoundsException while the view is built.
        manyLineLoopModeText.setText("设置循环方式    [ " + loopModeNames[SettingsPrefs.getManyLineLoopMode()] + " ]");
        app.setLoopMode(SettingsPrefs.getManyLineLoopMode());

        if (manyLineAutoSwitch.isChecked()) {

            manyLineScopeText.setTextColor(Color.parseColor("#000000"));
            manyLineTimeText.setTextColor(Color.parseColor("#000000"));
            manyLineLoopModeText.setTextColor(Color.parseColor("#000000"));
            manyLineScopeName.setTextColor(Color.parseColor("#000000"));
            manyLineScopeArrow.setImageResource(R.drawable.arrow2);
            manyLineTimeArrow.setImageResource(R.drawable.arrow2);
            manyLineLoopModeArrow.setImageResource(R.drawable.arrow2);
        } else {

            manyLineScopeText.setTextColor(Color.parseColor("#cccccc"));
            manyLineTimeText.setTextColor(Color.parseColor("#cccccc"));
            manyLineLoopModeText.setTextColor(Color.parseColor("#cccccc"));
            manyLineScopeName.setTextColor(Color.parseColor("#cccccc"));
            manyLineScopeArrow.setImageResource(R.drawable.arrow1);
            manyLineTimeArrow.setImageResource(R.drawable.arrow1);
            manyLineLoopModeArrow.setImageResource(R.drawable.arrow1);
        }
        
    }

    /**
     * Opens an interval editor anchored to parent. The picker and edit text both start from the
     * AppController's one-line interval. Wheel changes are copied into the edit text, and OK reads
     * only the edit text, so a typed value and a scrolled value both reach the save path.
     */
    private void showOneLineTimePopup(View parent) {
        View view = LayoutInflater.from(getContext()).inflate(R.layout.choose_interval, null);
        // The last argument makes the window focusable so the EditText inside can take keyboard
        // input.
        popupWindow = new PopupWindow(view, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        NumberPicker numberPicker = view.findViewById(R.id.numberPickerTime);
        final EditText editText = view.findViewById(R.id.editTextTime);
        Button cancelButton = view.findViewById(R.id.buttonTime);
        Button okButton = view.findViewById(R.id.buttonTime2);
        TextView title = view.findViewById(R.id.chooseintervaltitle);
        title.setText("设置间隔时间(单位: 秒   最小值" + minInterval + ")");
        AppController app = (AppController) getActivity().getApplicationContext();
        oneLineInterval = app.getOneLineInterval();
        // The picker range set next runs from minInterval to 8640000 seconds (100 days, 8640000 /
        // 86400), the same inclusive range the OK handler enforces.
        editText.setText(String.valueOf(oneLineInterval));
         /*最大值*/
        numberPicker.setMaxValue(8640000);
          /*最小值*/
        numberPicker.setMinValue(minInterval);
          /*默认值*/
        numberPicker.setValue(oneLineInterval);
        /**转换器*/
        numberPicker.setFormatter(new NumberPicker.Formatter() {
            @Override
            public String format(int value) {

                // Only the wheel's display gets the suffix; the picker's value stays a plain int.
                return value + "秒";
            }
        });
        /********** 利用反射调用 changeValueByOne(true) *****************/
        try {
            // getDeclaredMethod searches only the runtime class of the picker. Any lookup, access
            // or invocation failure is printed and ignored, and the popup still opens.
            Method changeValueByOne = numberPicker.getClass().getDeclaredMethod("changeValueByOne", new Class[]{Boolean.TYPE});
            changeValueByOne.setAccessible(true);
            // Runs before the change listener below is attached, so any step it makes is not
            // copied into the edit text.
            changeValueByOne.invoke(numberPicker, new Object[]{Boolean.valueOf(true)});
        } catch (NoSuchMethodException ex) {
            ex.printStackTrace();
        } catch (IllegalArgumentException ex) {
            ex.printStackTrace();
        } catch (IllegalAccessException ex) {
            ex.printStackTrace();
        } catch (InvocationTargetException ex) {
            ex.printStackTrace();
        }
        numberPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker numberPicker, int oldVal, int newVal) {

                // Keeps the edit text in step with the wheel, because OK reads the edit text.
                editText.setText(String.valueOf(newVal));
            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismisses through the shared field, which refers to this popup unless another
                // one was opened later.
                popupWindow.dismiss();
            }
        });
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int time;
                try {
                    // Empty text, non-numeric text or a number beyond int range throws
                    // NumberFormatException; the toast shows and the popup stays open.
                    time = Integer.valueOf(editText.getText().toString().trim()).intValue();
                } catch (NumberFormatException ex) {
                    Toast.makeText(getContext(), "你输入的秒数不能小于" + minInterval, Toast.LENGTH_SHORT).show();
                    return;
                }
                // 限制秒数范围
                if (time >= minInterval && time <= 8640000) {
                    AppController app = (AppController) getActivity().getApplicationContext();
                    SettingsPrefs.setOneLineTime(time);
                    app.setOneLineInterval(time);
                    // Moves the wheel to a typed value so picker and text agree.
                    numberPicker.setValue(time);
                    oneLineTimeText.setText("设置间隔时间    [ " + time + "秒 ]");
                    popupWindow.dismiss();
                } else {
                    Toast.makeText(getContext(), "你输入的秒数不能小于" + minInterval, Toast.LENGTH_SHORT).show();
                }
            }
        });

        // Touches outside the window are not set to close it; the cancel and OK buttons do.
        popupWindow.setOutsideTouchable(false);
        popupWindow.setFocusable(true);
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        // The offsets are in pixels from the anchor view's bottom-left corner.
        popupWindow.showAsDropDown(parent, 120, 20);
    }

    /**
     * Same editor as showOneLineTimePopup, but it reads getManyLineInterval and writes through
     * setManyLineTime and setManyLineInterval.
     */
    private void showManyLineTimePopup(View parent) {
        View view = LayoutInflater.from(getContext()).inflate(R.layout.choose_interval, null);
        popupWindow = new PopupWindow(view, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        NumberPicker numberPicker = view.findViewById(R.id.numberPickerTime);
        final EditText editText = view.findViewById(R.id.editTextTime);
        Button cancelButton = view.findViewById(R.id.buttonTime);
        Button okButton = view.findViewById(R.id.buttonTime2);
        TextView title = view.findViewById(R.id.chooseintervaltitle);
        title.setText("设置间隔时间(单位: 秒   最小值" + minInterval + ")");
        AppController app = (AppController) getActivity().getApplicationContext();
        manyLineInterval = app.getManyLineInterval(); // 初始化为上次保存的间隔时间
        editText.setText(String.valueOf(manyLineInterval));
         /*最大值*/
        numberPicker.setMaxValue(8640000);
          /*最小值*/
        numberPicker.setMinValue(minInterval);
          /*默认值*/
        numberPicker.setValue(manyLineInterval);
        /**转换器*/
        numberPicker.setFormatter(new NumberPicker.Formatter() {
            @Override
            public String format(int value) {

                return value + "秒";
            }
        });
        /********** 利用反射调用 changeValueByOne(true) *****************/
        try {
            // Same reflective call as the one-line popup, with failures only printed.
            Method changeValueByOne = numberPicker.getClass().getDeclaredMethod("changeValueByOne", new Class[]{Boolean.TYPE});
            changeValueByOne.setAccessible(true);
            changeValueByOne.invoke(numberPicker, new Object[]{Boolean.valueOf(true)});
        } catch (NoSuchMethodException ex) {
            ex.printStackTrace();
        } catch (IllegalArgumentException ex) {
            ex.printStackTrace();
        } catch (IllegalAccessException ex) {
            ex.printStackTrace();
        } catch (InvocationTargetException ex) {
            ex.printStackTrace();
        }
        numberPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker numberPicker, int oldVal, int newVal) {

                editText.setText(String.valueOf(newVal));
            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupWindow.dismiss();
            }
        });
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int time;
                try {
                    // Rejected input leaves the stored many-line interval unchanged and keeps the
                    // popup open.
                    time = Integer.valueOf(editText.getText().toString().trim()).intValue();
                } catch (NumberFormatException ex) {
                    Toast.makeText(getContext(), "你输入的秒数不能小于" + minInterval, Toast.LENGTH_SHORT).show();
                    return;
                }
                // 限制秒数范围
                if (time >= minInterval && time <= 8640000) {
                    AppController app = (AppController) getActivity().getApplicationContext();
                    SettingsPrefs.setManyLineTime(time);
                    app.setManyLineInterval(time);
                    numberPicker.setValue(time);
                    manyLineTimeText.setText("设置间隔时间    [ " + time + "秒 ]");
                    popupWindow.dismiss();
                } else {
                    Toast.makeText(getContext(), "你输入的秒数不能小于" + minInterval, Toast.LENGTH_SHORT).show();
                }
            }
        });

        popupWindow.setOutsideTouchable(false);
        popupWindow.setFocusable(true);
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        popupWindow.showAsDropDown(parent, 120, 20);
    }

    /**
     * 检查所选线路的 VPN 是否已连接
     */
    private boolean isVpnConnected() {
        // Returns false whenever either side is null. Only the single-line selection is compared,
        // by host, and getHostName() of the current server must be non-null.
        VpnLine currentServer = BaseActivity.connectedLine;
        // connectedLine is static state read on each call, so every handler sees the connection as
        // it is at the moment of the click.
        return currentServer != null &&
                selectedLine != null &&
                currentServer.getHostName().equals(selectedLine.getHostName()) &&
                de.blinkt.openvpn.core.VpnStatus.isVPNActive();
    }

    /**
     * Each row click does nothing while its mode's switch is off. Each handler returns early with
     * a toast while isVpnConnected is true, so no setting changes while the selected line is
     * connected. Both switches use the one-line selection for this check.
     */
    private void bindListeners() {
        // 单线路自动开关
        oneLineAutoSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // 检查 VPN 连接状态
                if (isVpnConnected()) {
                    Toast.makeText(getContext(), "请先断开连接后再操作", Toast.LENGTH_SHORT).show();
                    
                    // Puts the switch back. CompoundButton does not call the listener again for a
                    // setChecked made while it is already notifying, so this undo does not
                    // re-enter this handler or write to SettingsPrefs.
                    if (isChecked) {
                        oneLineAutoSwitch.setChecked(false);
                    } else {
                        oneLineAutoSwitch.setChecked(true);
                    }
                    return;
                }
                AppController app = (AppController) getActivity().getApplicationContext();
                SettingsPrefs.setOneLineAuto(isChecked);
                app.setOneLineAutoEnabled(isChecked);
                // The switch is already in this state, so the call changes nothing.
                oneLineAutoSwitch.setChecked(isChecked);
                if (!isChecked) {

                    oneLineScopeText.setTextColor(Color.parseColor("#cccccc"));
                    oneLineScopeName.setTextColor(Color.parseColor("#cccccc"));
                    oneLineTimeText.setTextColor(Color.parseColor("#cccccc"));
                    oneLineScopeArrow.setImageResource(R.drawable.arrow1);
                    oneLineTimeArrow.setImageResource(R.drawable.arrow1);
                } else {

                    oneLineScopeText.setTextColor(Color.parseColor("#000000"));
                    oneLineScopeName.setTextColor(Color.parseColor("#000000"));
                    oneLineTimeText.setTextColor(Color.parseColor("#000000"));
                    oneLineScopeArrow.setImageResource(R.drawable.arrow2);
                    oneLineTimeArrow.setImageResource(R.drawable.arrow2);
                    // Turning one mode on turns the other off. This setChecked runs the many-line
                    // handler with false, which stores the off state and greys that mode's rows.
                    if (manyLineAutoSwitch.isChecked()) {
                        manyLineAutoSwitch.setChecked(false);
                    }
                }
            }
        });
        
        // 选择单线路范围
        oneLineScopeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the single-line picker only while its mode is on; onResume updates the
                // label when the user returns.
                if (oneLineAutoSwitch.isChecked()) {
                    // 检查 VPN 连接状态
                    if (isVpnConnected()) {
                        Toast.makeText(getContext(), "请先断开连接后再操作", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    Intent intent = new Intent(getContext(), LineActivity.class);
                    startActivity(intent);
                }
            }
        });
        
        // 设置单线路时间
        oneLineTimeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (oneLineAutoSwitch.isChecked()) {
                    // 检查 VPN 连接状态
                    if (isVpnConnected()) {
                        Toast.makeText(getContext(), "请先断开连接后再操作", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // The clicked row becomes the popup's anchor.
                    showOneLineTimePopup(v);
                }
            }
        });
        
        // 多线路自动开关
        manyLineAutoSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // 检查 VPN 连接状态
                if (isVpnConnected()) {
                    // Same silent undo as the one-line switch, done here before the toast.
                    if (isChecked) {
                        manyLineAutoSwitch.setChecked(false);
                    } else {
                        manyLineAutoSwitch.setChecked(true);
                    }
                    Toast.makeText(getContext(), "请先断开连接后再操作", Toast.LENGTH_SHORT).show();

                    return;
                }

                AppController app = (AppController) getActivity().getApplicationContext();
                SettingsPrefs.setManyLineAuto(isChecked);
                app.setManyLineAutoEnabled(isChecked);
                // Already in this state; the call changes nothing.
                manyLineAutoSwitch.setChecked(isChecked);
                if (isChecked) {
                    manyLineScopeText.setTextColor(Color.parseColor("#000000"));
                    manyLineTimeText.setTextColor(Color.parseColor("#000000"));
                    manyLineLoopModeText.setTextColor(Color.parseColor("#000000"));
                    manyLineScopeName.setTextColor(Color.parseColor("#000000"));
                    manyLineScopeArrow.setImageResource(R.drawable.arrow2);
                    manyLineTimeArrow.setImageResource(R.drawable.arrow2);
                    manyLineLoopModeArrow.setImageResource(R.drawable.arrow2);
                    // Mirror of the one-line rule: this runs the one-line handler with false,
                    // which stores that mode as off and greys its rows.
                    if (oneLineAutoSwitch.isChecked()) {
                        oneLineAutoSwitch.setChecked(false);
                    }
                } else {

                    manyLineScopeText.setTextColor(Color.parseColor("#cccccc"));
                    manyLineTimeText.setTextColor(Color.parseColor("#cccccc"));
                    manyLineLoopModeText.setTextColor(Color.parseColor("#cccccc"));
                    manyLineScopeName.setTextColor(Color.parseColor("#cccccc"));
                    manyLineScopeArrow.setImageResource(R.drawable.arrow1);
                    manyLineTimeArrow.setImageResource(R.drawable.arrow1);
                    manyLineLoopModeArrow.setImageResource(R.drawable.arrow1);
                }
            }
        });
        
        // 选择多线路范围
        manyLineScopeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (manyLineAutoSwitch.isChecked()) {
                    // 检查 VPN 连接状态
                    if (isVpnConnected()) {
                        Toast.makeText(getContext(), "请先断开连接后再操作", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // onResume refreshes the many-line label when the user returns from this
                    // screen.
                    Intent intent = new Intent(getContext(), MyLineActivity.class);
                    startActivity(intent);
                }
            }
        });
        
        // 设置多线路时间
        manyLineTimeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (manyLineAutoSwitch.isChecked()) {
                    // 检查 VPN 连接状态
                    if (isVpnConnected()) {
                        Toast.makeText(getContext(), "请先断开连接后再操作", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    showManyLineTimePopup(v);
                }
            }
        });
        
        // 设置多线路循环方式
        manyLineLoopModeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The loop mode can only be changed while the many-line mode is on.
                if (manyLineAutoSwitch.isChecked()) {
                    // 检查 VPN 连接状态
                    if (isVpnConnected()) {
                        Toast.makeText(getContext(), "请先断开连接后再操作", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                    builder.setTitle("设置循环方式");
                    AppController app = (AppController) getActivity().getApplicationContext();
                    // The checked item comes from app.getLoopMode(). It must be -1, which checks
                    // nothing, or a valid index into loopModeNames.
                    loopModeIndex = app.getLoopMode();
                    // Tapping a row passes its position as which, always 0 or 1 since two names
                    // are offered.
                    builder.setSingleChoiceItems(loopModeNames, loopModeIndex, new DialogInterface.OnClickListener() {
                        @Override


                        public void onClick(DialogInterface dialog, int which) {
                            AppController app = (AppController) getActivity().getApplicationContext();
                            // The position goes through loopModeValues before storage. Example:
                            // tapping the second row gives which 1, stores mode 1 and shows the
                            // second name on the row.
                            SettingsPrefs.setManyLineLoopMode(loopModeValues[which]);
                            app.setLoopMode(loopModeValues[which]);
                            manyLineLoopModeText.setText("设置循环方式    [ " + loopModeNames[which] + " ]");
                            // Closes the dialog on the first tap; the dialog is built without any
                            // confirm button.
                            dialog.dismiss();
                        }
                    });
                    builder.show();
                }
            }
        });
    }
}
