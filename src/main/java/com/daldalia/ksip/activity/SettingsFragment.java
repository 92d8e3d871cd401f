/*
 * Shows and edits the connection settings: the default protocol, the action after an abnormal
 * disconnect, and switches for auto start, auto connect and hiding the main icon. Every value
 * lives in SettingsPrefs and is mirrored into AppController setters, first by loadSettings when
 * the view is created and then by each listener whenever the user changes it. The protocol and
 * disconnect choices are refused with a toast while isCurrentConnected reports that the current
 * line is connected.
 */
package com.daldalia.ksip.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.daldalia.ksip.AppController;
import com.daldalia.ksip.R;
import com.daldalia.ksip.database.DatabaseHelper;
import com.daldalia.ksip.f.VpnLine;
import com.daldalia.ksip.util.SettingsPrefs;

public class SettingsFragment extends Fragment {

    public SettingsFragment() {
        // Required empty public constructor
    }

    private LinearLayout protocolLayout, disconnectLayout;
    private TextView protocolText, disconnectText;
    private Switch autoStartSwitch, autoConnectSwitch,hideMainSwitch;
    private int  protocolIndex,disconnectIndex;
    /**
     * Static, so the helper created by loadSettings stays shared by every instance of this
     * fragment.
     */
    static DatabaseHelper lineDb;
    /**
     * Stays null when AppController holds no stored host; loadSettings fills it otherwise.
     */
    private VpnLine currentLine = null;
    /**
     * Parallel to protocolValues: the stored protocol is used directly as an index into
     * protocolNames, so it must be 0 or 1.
     */
    private String[] protocolNames = {"UDP", "TCP"};
    private int[] protocolValues = {0, 1};
    /**
     * Parallel to disconnectValues; the stored action is an index from 0 to 2 into
     * disconnectNames.
     */
    private String[] disconnectNames = {"自动重新连接","保持断开","保持断开并关闭WiFi网络"};
    private int[] disconnectValues = {0, 1, 2};

    private boolean isCurrentConnected() {
        boolean connected = false;
        // Connection state is only checked when BaseActivity.connectedLine is set and names the same
        // host as currentLine; otherwise the result is false, and currentLine must be non-null
        // whenever connectedLine is set.
        if (BaseActivity.connectedLine != null && BaseActivity.connectedLine.getHostName().equals(currentLine.getHostName())) {
            connected = de.blinkt.openvpn.core.VpnStatus.isVPNActive();
        }
        return connected;
    }

    private void loadSettings() {
        AppController controller = (AppController) getActivity().getApplicationContext();
        String selectedHost = controller.getSelectedLineName();
        if (!TextUtils.isEmpty(selectedHost)) {
            lineDb = new DatabaseHelper(getContext());
            currentLine = lineDb.findServerByHostName(selectedHost);
        }

        // The stored protocol selects the label, e.g. 1 shows "[ TCP ]", and the same number is
        // passed to setProtocolType.
        protocolText.setText("默认连接协议" + "    [ " + protocolNames[SettingsPrefs.getProto()] + " ]");
        controller.setProtocolType(SettingsPrefs.getProto());

        disconnectText.setText("异常断线处理"+ "    [ " + disconnectNames[SettingsPrefs.getDisconnectDo()] + " ]");
        // The stored disconnect action index is passed unchanged to setDisconnectAction.
        controller.setDisconnectAction(SettingsPrefs.getDisconnectDo());

        // The switches are set here, before bindListeners attaches their listeners, so restoring
        // the stored values writes nothing back to SettingsPrefs.
        autoStartSwitch.setChecked(SettingsPrefs.isAutoStartApp());
        controller.setAutoStartApp(SettingsPrefs.isAutoStartApp());
        //自动连接
        autoConnectSwitch.setChecked(SettingsPrefs.isAutoConnectLast());
        controller.setAutoConnectLast(SettingsPrefs.isAutoConnectLast());
        //隐藏启动图标
        hideMainSwitch.setChecked(SettingsPrefs.isHideMain());
        controller.setHideMain(SettingsPrefs.isHideMain());
    }
    private void bindListeners() {
        protocolLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isCurrentConnected()) {
                    Toast.makeText(getContext(), "请先断开连接后再操作", Toast.LENGTH_SHORT).show();
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                    builder.setTitle("选择默认连接协议");
                    AppController controller = (AppController) getActivity().getApplicationContext();
                    // The dialog pre-checks the protocol index held by AppController.
                    protocolIndex = controller.getProtocolType();
                    builder.setSingleChoiceItems(protocolNames, protocolIndex, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            AppController controller = (AppController) getActivity().getApplicationContext();
                            // protocolValues equals its indexes, so which itself is saved both to
                            // SettingsPrefs and to setProtocolType, and the label is rebuilt from the same
                            // index.
                            SettingsPrefs.setProto(protocolValues[which]);
                            controller.setProtocolType(protocolValues[which]);
                            protocolText.setText("默认连接协议"+ "    [ " + protocolNames[which] + " ]");
                            dialog.dismiss();
                        }
                    });
                    builder.show();
                }
            }
        });
        //异常断线处理
        disconnectLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (isCurrentConnected()) {
                    Toast.makeText(getContext(), "请先断开连接后再操作", Toast.LENGTH_SHORT).show();
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                    builder.setTitle("选择异常断线处理方式");
                    AppController controller = (AppController) getActivity().getApplicationContext();
                    disconnectIndex = controller.getDisconnectAction();
                    builder.setSingleChoiceItems(disconnectNames, disconnectIndex, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            AppController controller = (AppController) getActivity().getApplicationContext();
                            // The raw index which goes to SettingsPrefs while
                            // disconnectValues[which] goes to setDisconnectAction; both are equal
                            // because disconnectValues mirrors its indexes.
                            SettingsPrefs.setDisconnectDo(which);
                            controller.setDisconnectAction(disconnectValues[which]);
                            disconnectText.setText("异常断线处理"+ "    [ " + disconnectNames[which] + " ]");
                            dialog.dismiss();
                        }
                    });
                    builder.show();
                }
            }
        });
        autoStartSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                AppController controller = (AppController) getActivity().getApplicationContext();
                SettingsPrefs.setAutoStartApp(isChecked);
                controller.setAutoStartApp(isChecked);
                // setChecked is given the state just reported, so the switch's state does not
                // change here.
                autoStartSwitch.setChecked(isChecked);
            }
        });
        //自动连接
        autoConnectSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                AppController controller = (AppController) getActivity().getApplicationContext();
                SettingsPrefs.setAutoConnectLast(isChecked);
                controller.setAutoConnectLast(isChecked);
                autoConnectSwitch.setChecked(isChecked);
            }
        });
        //隐藏启动图标
        hideMainSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                AppController controller = (AppController) getActivity().getApplicationContext();
                SettingsPrefs.setHideMain(isChecked);
                controller.setHideMain(isChecked);
                hideMainSwitch.setChecked(isChecked);
            }
        });
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Uses the set1 layout; every view is looked up here before loadSettings and bindListeners
        // dereference them.
        View view = inflater.inflate(R.layout.set1, container,false);
        protocolLayout = view.findViewById(R.id.setprotolayout);
        protocolText = view.findViewById(R.id.setprototxt);
        disconnectText = view.findViewById(R.id.setdisconnectdotxt);
        disconnectLayout = view.findViewById(R.id.setdisconnectdolayout);
        disconnectText = view.findViewById(R.id.setdisconnectdotxt);
        disconnectText = view.findViewById(R.id.setdisconnectdotxt);

        autoStartSwitch = view.findViewById(R.id.setautostartappswitch);
        autoConnectSwitch = view.findViewById(R.id.setautoconnectlastswitch);
        hideMainSwitch = view.findViewById(R.id.sethidemainswitch);

        // loadSettings runs before bindListeners so the stored values are shown before any change
        // listener can fire.
        loadSettings();
        bindListeners();
        return view;
    }

}
