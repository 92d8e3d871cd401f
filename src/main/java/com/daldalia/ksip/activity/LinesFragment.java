/*
 * Shows the favourite lines from BaseActivity.serverListManager in a multi-select list and lets the
 * user copy several of them into the saved line list in one step. The field lines is both the
 * adapter's data and the list every listener indexes by position, so list positions and adapter
 * positions always refer to the same VpnLine. Tapping a row flips its selected flag, the
 * select-all box sets every flag, and the batch button turns the selected lines into text rows,
 * saves them and finishes the host. A long-press menu copies a row's host name or runs a speed
 * test against its server address in a progress dialog.
 */
package com.daldalia.ksip.activity;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.afollestad.materialdialogs.MaterialDialog;
import com.daldalia.ksip.AppController;
import com.daldalia.ksip.R;
import com.daldalia.ksip.adapter.MyFavoriteManyAdapter;
import com.daldalia.ksip.database.DatabaseHelper;
import com.daldalia.ksip.f.PingTask;
import com.daldalia.ksip.f.VpnLine;
import com.daldalia.ksip.ping.Pinger;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class LinesFragment extends Fragment {
    private CheckBox selectAllCheck;
    private ListView lineListView;
    private MyFavoriteManyAdapter lineAdapter;
    /**
     * Filled by populateList from getFavorites and handed unchanged to the adapter; a selected
     * value of 1 marks a line for the batch add.
     */
    List<VpnLine> lines;
    private Button batchAddButton;


    /**
     * Host name of the line to highlight, read from AppController.getSelectedLineName() and
     * written back with setSelectedLineName when nothing is stored.
     */
    String selectedHost;

    // 网络速度测试
    private void runSpeedTest(final String remoteHost, final String lineName) {
        // Builds and shows a dialog with the layout_oneping layout titled with lineName, then
        // starts the ping for remoteHost on one executor while another polls its output into the
        // dialog's pingrow text view.
        MaterialDialog.Builder builder = new MaterialDialog.Builder(getContext());
        builder.title("测速: " + lineName);
        builder.customView(R.layout.layout_oneping, true);
        builder.backgroundColor(getResources().getColor(R.color.colorPrimaryDark));
        builder.titleColorRes(android.R.color.white);
        builder.positiveText("关闭");
        builder.positiveColor(getResources().getColor(android.R.color.white));
        builder.limitIconToDefaultSize();
        builder.onPositive((dialog, action) -> {
        });
        final MaterialDialog dialog = builder.build();
        final TextView pingRow = dialog.findViewById(R.id.pingrow);
        dialog.show();
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        WindowManager.LayoutParams layoutParams = dialog.getWindow().getAttributes();
        // Widens the dialog to 90% of the display width, e.g. 1080 px becomes 972 px; this is set
        // after show() so it applies to the live window.
        layoutParams.width = (int) (display.getWidth() * 0.9); // set width
        dialog.getWindow().setAttributes(layoutParams);
        Toast.makeText(getContext(), "开始测速,大约需要3-5秒,请稍候", Toast.LENGTH_SHORT).show();
        final PingTask pingTask = new PingTask(remoteHost, 4, 6, new StringBuffer());
        // The polling task loops while isFinished() is false, so the flag is cleared before either
        // task is started.
        pingTask.setFinished(false);
        ExecutorService fetchLogExecutor = Executors.newFixedThreadPool(4);
        fetchLogExecutor.execute(new Runnable() {
            @Override
            public void run() {
                String preLog = "";
                // Appends only a non-empty last line that differs from the previous one, e.g.
                // successive reads "a", "a", "b" add "a" then "b".
                while (!pingTask.isFinished()) {
                    final String line = pingTask.getOutput();
                    if (!TextUtils.isEmpty(line) && !preLog.equals(line)) {
                        Activity activity = getActivity();
                        // The append is posted through runOnUiThread because pingRow is a view and
                        // this loop runs on an executor thread; not once the user has left.
                        if (activity != null) activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                pingRow.append("\n" + line);
                            }
                        });
                        preLog = line;
                    }
                }
            }
        });
        ExecutorService pingTaskExecutor = Executors.newFixedThreadPool(4);
        pingTaskExecutor.execute(new Runnable() {
            @Override
            public void run() {
                Pinger.runPing(pingTask);
            }
        });
        // shutdown() only stops new submissions; the running poll and ping tasks continue.
        fetchLogExecutor.shutdown();
        pingTaskExecutor.shutdown();
        // isShutdown() is true as soon as shutdown() has returned, so this loop ends at once and
        // runSpeedTest returns while the ping is still running.
        while (!fetchLogExecutor.isShutdown() || !pingTaskExecutor.isShutdown()) {
        }
        Timer timer = new Timer();
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                Activity activity = getActivity();
                if (activity != null) activity.runOnUiThread(new Runnable() {
                    public void run() {
                        Toast.makeText(activity, "已完成单个测速", Toast.LENGTH_SHORT).show();
                    }
                });
                timer.cancel();
            }
        };
        // The completion toast is shown after a fixed 4000 ms delay, whether or not the ping has
        // ended by then, unless the user has left the screen; the task then ends the timer's thread.
        timer.schedule(task, 4000);
    }

    private void populateList() {
        AppController controller = (AppController) getActivity().getApplicationContext();
        controller.getSelectedAreaName();
        selectedHost = controller.getSelectedLineName();
        // The adapter is created over this same list, so the flag changes made through getItem(i)
        // are the ones the batch button reads from lines.
        lines = BaseActivity.serverListManager.getFavorites();

        lineAdapter = new MyFavoriteManyAdapter(getContext(), lines);
        lineListView.setAdapter(lineAdapter);

        // With a stored host, the first line with the same host name becomes current and the list
        // scrolls to five rows above it, e.g. a match at index 12 calls setSelection(7).
        if (!TextUtils.isEmpty(selectedHost)) {
            for (int i = 0; i < lines.size(); i++) {
                String hostName = lines.get(i).getHostName();
                if (selectedHost.equals(hostName)) {
                    lineAdapter.refresh(i);
                    lineListView.setSelection(i - 5);
                    break;
                }
            }
        } else if (lines.size() > 0) {
            // With no stored host, the first line is chosen and saved back, so this branch expects
            // the favourites list to hold at least one line.
            selectedHost = lineAdapter.getItem(0).getHostName();
            controller.setSelectedLineName(selectedHost);
            lineAdapter.refresh(0);
        }
    }
    private void bindListeners() {
        lineListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A line with an empty second column is treated as deleted: it shows a toast and
                // is neither marked current nor toggled.
                if (TextUtils.isEmpty(lineAdapter.getItem(position).getAreaName())) {
                    Toast.makeText(getContext(), "线路: " + lines.get(position).getHostName() + "已经删除,请选择其它线路", Toast.LENGTH_SHORT).show();
                } else {
                    lineAdapter.refresh(position);
                    // The selected value toggles between 1 and 0; any value other than 1 becomes
                    // 1.
                    if (lineAdapter.getItem(position).getSelected() == 1) {
                        lineAdapter.getItem(position).setSelected(0);
                    } else {
                        lineAdapter.getItem(position).setSelected(1);
                    }
                    lineAdapter.notifyDataSetChanged();
                }
            }
        });
        batchAddButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                List<String> newItems = new ArrayList<>();
                for (int i = 0; i < lines.size(); i++) {
                    if (lines.get(i).getSelected() == 1) {
                        // Each selected line becomes one row of 15 comma-joined fields ending in a
                        // newline, with the host name as the sixth field and the server address as
                        // the eighth.
                        newItems.add(lines.get(i).getName() + "," + lines.get(i).getAreaName() + "," + lines.get(i).getSortnum() + ","
                                + lines.get(i).getProvince() + "," + lines.get(i).getCity() + "," + lines.get(i).getHostName() + ","
                                + lines.get(i).getNasnum() + "," + lines.get(i).getServerAddress() + "," + lines.get(i).getPort() + "," + lines.get(i).getLoad() + "," + lines.get(i).getMode() + "," + lines.get(i).getKeyword() + "," + lines.get(i).getServerType() + "," + lines.get(i).getLoginMode() + "," + lines.get(i).getLogoUrl() + "\n");
                    }
                }
                // The shared BaseActivity.serverListManager is replaced by a new DatabaseHelper on
                // every click, even when nothing is selected.
                BaseActivity.serverListManager = new DatabaseHelper(v.getContext());
                if (newItems.size() == 0) {
                    Toast.makeText(getContext(), "请先选中线路", Toast.LENGTH_SHORT).show();
                } else {
                    BaseActivity.serverListManager.saveMyLines(newItems);
                    Toast.makeText(getContext(), "已经成功添加", Toast.LENGTH_SHORT).show();
                    // Finishing the host only happens after a successful save with at least one
                    // selected row.
                    getActivity().finish();
                }
            }
        });
        selectAllCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    // notifyDataSetChanged runs once per row inside the loop; the list ends with
                    // every flag set to 1 when checked, or 0 when unchecked.
                    for (int i = 0; i < lines.size(); i++) {
                        lineAdapter.getItem(i).setSelected(1);
                        lineAdapter.notifyDataSetChanged();
                    }
                } else {
                    for (int i = 0; i < lines.size(); i++) {
                        lineAdapter.getItem(i).setSelected(0);
                        lineAdapter.notifyDataSetChanged();
                    }
                }
            }
        });
        lineListView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                // Inflates menu_linelist; its linelist_copy and linelist_ping items are handled in
                // onContextItemSelected below.
                getActivity().getMenuInflater().inflate(R.menu.menu_linelist, menu);
            }
        });
    }
    public LinesFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The views are looked up before populateList and bindListeners, since both dereference
        // them.
        View view = inflater.inflate(R.layout.myfavoritemany, container, false);
        batchAddButton = view.findViewById(R.id.mmbatadd);
        selectAllCheck = view.findViewById(R.id.mmdisplayselectimg);
        lineListView = view.findViewById(R.id.mmlinelist);
        populateList();
        bindListeners();
        return view;
    }
    //线路测速和复制线路名称
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        if (getUserVisibleHint()) {
            // The host text comes from the long-pressed row's view, while the server address comes
            // from lines at the same position; an empty host text skips both actions.
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
            TextView viewhost = info.targetView.findViewById(R.id.mmlineHostName);
            final String lineName = viewhost.getText().toString();
            final String remoteHost = lines.get(info.position).getServerAddress();
            if (!TextUtils.isEmpty(lineName)) {
                switch (item.getItemId()) {
                    case R.id.linelist_copy:
                        ClipboardManager cmb = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                        cmb.setPrimaryClip(ClipData.newPlainText("LineName", lineName));
                        Toast.makeText(getContext(), "已经复制了: " + lineName, Toast.LENGTH_SHORT).show();
                        break;
                    case R.id.linelist_ping:
                        // The server address is the ping target and the row's host text becomes
                        // the dialog title.
                        runSpeedTest(remoteHost, lineName);
                        break;
                }
            }
        }
        // The result of super.onContextItemSelected(item) is returned in every case, including after
        // handling a copy or ping.
        return super.onContextItemSelected(item);
    }

}
