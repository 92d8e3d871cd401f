/*
 * Shows the user's stored lines from BaseActivity.serverListManager.getMyLasts() in a list where
 * rows can be checked one by one or all at once. The add button turns each checked line into a
 * comma-separated record, saves the records with saveMyLines and closes the activity. On creation,
 * initData attaches the adapter and highlights the row whose name equals the controller's
 * getSelectedLineName() value; if that value is empty, it picks row 0 and stores its name back. A long
 * press opens a context menu that either copies the row's displayed host text or runs a ping test
 * shown in a dialog.
 */
package com.daldalia.ksip.activity;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.afollestad.materialdialogs.MaterialDialog;

import com.daldalia.ksip.AppController;
import com.daldalia.ksip.R;
import com.daldalia.ksip.adapter.MyLastManyAdapter;
import com.daldalia.ksip.f.PingTask;
import com.daldalia.ksip.f.VpnLine;
import com.daldalia.ksip.database.DatabaseHelper;
import com.daldalia.ksip.ping.Pinger;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class LineListFragment2 extends Fragment {

    private ListView lineList;
    private Button addButton;
    private CheckBox selectAllBox;

    private MyLastManyAdapter adapter;
    /**
     * The add button reads check flags from this list, while row clicks and select-all set them
     * through adapter.getItem; both must refer to the same VpnLine objects for the checks to be
     * seen.
     */
    List<VpnLine> lines;
    String selectedName;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.lastlinemany, container, false);
        addButton = rootView.findViewById(R.id.lambatadd);
        selectAllBox = rootView.findViewById(R.id.lamdisplayselectimg);
        lineList = rootView.findViewById(R.id.lamlinelist);
        // initData must run after the views are looked up because it sets the adapter on lineList,
        // and setupListeners must run after initData because its listeners use that adapter.
        initData();
        setupListeners();

        return rootView;
    }

    private void initData() {
        AppController controller = (AppController) getActivity().getApplicationContext();
        controller.getSelectedAreaName();
        selectedName = controller.getSelectedLineName();
        // BaseActivity.serverListManager is a static field, so it has to be initialised before this
        // fragment's view is created.
        lines = BaseActivity.serverListManager.getMyLasts();

        adapter = new MyLastManyAdapter(getContext(), lines);
        lineList.setAdapter(adapter);

        if (!TextUtils.isEmpty(selectedName)) {
            for (int i =0; i < lines.size(); i++) {
                String lineName = lines.get(i).getLineName();
                // The match is by exact line name, and the break keeps only the first row when
                // names repeat.
                if (selectedName.equals(lineName)) {
                    adapter.refresh(i);
                    // Keep a few rows above the selected line visible
                    lineList.setSelection(i - 5);
                    break;
                }
            }
        } else if (lines.size() > 0) {
            // With no stored name, this reads row 0, so it expects at least one line; row 0's name
            // becomes the controller's value for later screens.
            VpnLine item = adapter.getItem(0);
            selectedName = item.getLineName();
            controller.setSelectedLineName(selectedName);
            adapter.refresh(0);
        }
    }

    private void setupListeners() {
        lineList.setOnItemClickListener((parent, view, position, id) -> {
            VpnLine item = adapter.getItem(position);
            // A row whose area name is empty counts as deleted: it only gets a toast and its check
            // flag is left alone.
            if (TextUtils.isEmpty(item.getAreaName())) {
                Toast.makeText(getContext(), "线路: " + lines.get(position).getLineName() + "已经删除,请选择其它线路", Toast.LENGTH_SHORT).show();
            } else {
                adapter.refresh(position);
                // The flag toggles between two values: 1 becomes 0, and 0 or any other value
                // becomes 1. notifyDataSetChanged then redraws the rows.
                if (adapter.getItem(position).getChecked() == 1) {
                    adapter.getItem(position).setChecked(0);
                } else {
                    adapter.getItem(position).setChecked(1);
                }
                adapter.notifyDataSetChanged();
            }
        });

        addButton.setOnClickListener(v -> {
            // One comma-separated record per checked line
            List<String> records = new ArrayList<>();
            for (int i = 0; i < lines.size(); i++) {
                if (lines.get(i).getChecked() == 1) {
                    // Each record has fifteen fields in a fixed order: area name second, line name
                    // sixth, address eighth. It ends with a newline, so records stay one per line
                    // when joined.
                    records.add(lines.get(i).getName() + "," + lines.get(i).getAreaName() + "," + lines.get(i).getSortnum() + "," + lines.get(i).getProvince() + "," + lines.get(i).getCity() + "," + lines.get(i).getLineName() + ","
                            + lines.get(i).getNasnum() + "," + lines.get(i).getAddress() +  "," + lines.get(i).getPort() + "," + lines.get(i).getLoad() + "," + lines.get(i).getMode() + ","
                            + lines.get(i).getKeyword() +  "," + lines.get(i).getServerType() + "," + lines.get(i).getLoginMode() + "," + lines.get(i).getLogoUrl() + "\n");
                }
            }
            // The static database is replaced with a helper bound to the button's context before
            // saving, and later users of BaseActivity.serverListManager get this new instance.
            BaseActivity.serverListManager = new DatabaseHelper(v.getContext());
            // With nothing checked, the user is asked to select a line first, nothing is saved and
            // the activity stays open.
            if (records.size() == 0) {
                Toast.makeText(getContext(), "请先选中线路", Toast.LENGTH_SHORT).show();
            } else {
                BaseActivity.serverListManager.saveMyLines(records);
                Toast.makeText(getContext(), "已经成功添加", Toast.LENGTH_SHORT).show();
                getActivity().finish();
            }
        });

        selectAllBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if(isChecked) {
                // Select-all overwrites every row's flag, including rows with an empty area name
                // that a single tap would refuse to toggle.
                for(int i = 0; i < lines.size(); i++) {
                    adapter.getItem(i).setChecked(1);
                    adapter.notifyDataSetChanged();
                }
            } else {
                for (int i = 0; i < lines.size(); i++) {
                    adapter.getItem(i).setChecked(0);
                    adapter.notifyDataSetChanged();
                }
            }
        });

        // The menu is inflated with the activity's inflater; the chosen item comes back through
        // onContextItemSelected below.
        lineList.setOnCreateContextMenuListener((menu, v, menuInfo) -> {
            getActivity().getMenuInflater().inflate(R.menu.menu_linelist, menu);
        });
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        if (getUserVisibleHint()) {
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
            // The copy text and dialog title come from the row's visible lamlineHostName view,
            // while the ping target is the model's address at the same position.
            String lineName = ((TextView) info.targetView.findViewById(R.id.lamlineHostName)).getText().toString();
            String remoteHost = lines.get(info.position).getAddress();
            // If the row's visible text is empty, neither copy nor ping runs.
            if (!TextUtils.isEmpty(lineName)) {
                switch (item.getItemId()) {
                    case R.id.linelist_copy:
                        ClipboardManager manager = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                        ClipData clipData = ClipData.newPlainText("LineName", lineName);
                        manager.setPrimaryClip(clipData);
                        Toast.makeText(getContext(), "已经复制了: " + lineName, Toast.LENGTH_SHORT).show();
                        break;
                    case R.id.linelist_ping:
                        runPingTest(remoteHost, lineName);
                        break;
                    default:
                        break;
                }
            }
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Builds and shows a dialog, then starts two tasks that share pingTask: one runs
     * Pinger.runPing, and the other polls getOutput until isFinished and appends each changed
     * output to the dialog's pingrow view. A completion toast is scheduled separately.
     */
    private void runPingTest(String remoteHost, String lineName) {
        MaterialDialog.Builder builder = new MaterialDialog.Builder(getContext());
        builder.title("测速: " + lineName);
        builder.customView(R.layout.layout_oneping, true);
        builder.backgroundColor(getResources().getColor(R.color.colorPrimaryDark));
        builder.titleColorRes(android.R.color.white);
        builder.positiveText("关闭");
        builder.positiveColor(getResources().getColor(android.R.color.white));
        builder.limitIconToDefaultSize();
        builder.onPositive((dialog, which) -> {

        });

        MaterialDialog dialog = builder.build();
        TextView pingView = dialog.findViewById(R.id.pingrow);
        dialog.show();


        Display defaultDisplay = getActivity().getWindowManager().getDefaultDisplay();
        WindowManager.LayoutParams layoutParams = dialog.getWindow().getAttributes();
        // The dialog width is 90% of the display width, so a display 1080 px wide gives 972 px.
        layoutParams.width = (int) (defaultDisplay.getWidth() * 0.9);
        dialog.getWindow().setAttributes(layoutParams);
        Toast.makeText(getContext(), "开始测速,大约需要3-5秒,请稍候", Toast.LENGTH_SHORT).show();

        StringBuffer buffer = new StringBuffer();
        PingTask pingTask = new PingTask(remoteHost, 4, 6, buffer);
        // The stopped flag is cleared before either task starts.
        pingTask.setFinished(false);

        // Poll the ping output and append each new line to the dialog
        ExecutorService fetchLogExecutor = Executors.newFixedThreadPool(4);
        fetchLogExecutor.execute(new Runnable(){
            @Override
            public void run(){
                String preLog = "";
                while(!pingTask.isFinished()) {
                    String log = pingTask.getOutput();
                    // Output that is empty, or identical to the last appended string, is skipped,
                    // so repeated polls of unchanged output add nothing.
                    if (!TextUtils.isEmpty(log) && !preLog.equals(log)) {
                        Activity activity = getActivity();
                        // pingView is a view and must be changed on the main thread, so each
                        // append is posted there from the polling thread, while the screen is open.
                        if (activity != null) activity.runOnUiThread(() -> {
                            pingView.append("\n" + log);
                        });
                        preLog = log;
                    }
                }
            }
        });

        ExecutorService pingExecutor = Executors.newFixedThreadPool(4);
        pingExecutor.execute(new Runnable() {
            @Override
            public void run() {
                Pinger.runPing(pingTask);
            }
        });

        // shutdown() only stops new submissions; the poll and ping tasks already handed over keep
        // running on their own threads.
        fetchLogExecutor.shutdown();
        pingExecutor.shutdown();

        while (true) {
            if (fetchLogExecutor.isShutdown() && pingExecutor.isShutdown()) {
                break;
            }
        }

        // The toast fires 4000 ms after scheduling whether or not the ping has ended, and it is
        // posted to the UI thread because Timer runs tasks on its own thread, unless the user has
        // left the screen. The task then cancels the timer, so its thread ends.
        Timer timer = new Timer();
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                Activity activity = getActivity();
                if (activity != null) activity.runOnUiThread(() -> Toast.makeText(activity, "已完成单个测速", Toast.LENGTH_SHORT).show());
                timer.cancel();
            }
        };

        timer.schedule(task, 4000);
    }
}
