/*
 * Lists the favourite lines from BaseActivity.serverListManager.getFavorites() and marks the row whose name
 * equals the controller's getSelectedLineName() value, or row 0 when that value is empty. Tapping a line
 * that still has an area name stores its line name and area name in the default SharedPreferences
 * and on the AppController, then closes the activity. A long press opens a context menu that
 * either copies the row's displayed host text or pings the row's address, with the output streamed
 * into a dialog. The lines list and the adapter share positions, so a list position indexes both.
 */
package com.daldalia.ksip.activity;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.afollestad.materialdialogs.MaterialDialog;

import com.daldalia.ksip.AppController;
import com.daldalia.ksip.R;
import com.daldalia.ksip.adapter.MyFavoriteAdapter;
import com.daldalia.ksip.f.PingTask;
import com.daldalia.ksip.f.VpnLine;
import com.daldalia.ksip.ping.Pinger;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class FavoriteFragment extends Fragment {

    private ListView lineList;
    private MyFavoriteAdapter adapter;
    List<VpnLine> lines;
    String selectedName;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.myfavorite, container, false);
        lineList = rootView.findViewById(R.id.mlinelist);
        // The adapter must exist before setupListeners runs, because the click and menu handlers
        // read rows through it.
        initData();
        setupListeners();

        return rootView;
    }

    private void initData() {
        AppController controller = (AppController) getActivity().getApplicationContext();
        controller.getSelectedAreaName();
        selectedName = controller.getSelectedLineName();
        // BaseActivity.serverListManager is static and has to be initialised before this view is created.
        lines = BaseActivity.serverListManager.getFavorites();

        adapter = new MyFavoriteAdapter(getContext(), lines);
        lineList.setAdapter(adapter);

        if (!TextUtils.isEmpty(selectedName)) {
            for (int i =0; i < lines.size(); i++) {
                String lineName = lines.get(i).getLineName();
                // Only the first row with an exactly equal name is marked, because of the break.
                if (selectedName.equals(lineName)) {
                    adapter.setSelectedPosition(i);
                    // Keep a few rows above the selected line visible
                    lineList.setSelection(i - 5);
                    break;
                }
            }
        } else if (lines.size() > 0) {
            // This fallback reads row 0, so it expects the favourites list to hold at least one
            // line; that line's name is written back to the controller.
            selectedName = adapter.getItem(0).getLineName();
            controller.setSelectedLineName(selectedName);
            adapter.setSelectedPosition(0);
        }
    }

    private void setupListeners() {
        lineList.setOnItemClickListener((parent, view, position, id) -> {
            VpnLine item = adapter.getItem(position);
            // An empty area name means the line counts as deleted: the user gets a toast and the
            // current selection stays as it was.
            if (TextUtils.isEmpty(item.getAreaName())) {
                Toast.makeText(getContext(), "线路: " + lines.get(position).getLineName() + "已经删除,请选择其它线路", Toast.LENGTH_SHORT).show();
            } else {
                String lineName = adapter.getItem(position).getLineName();
                String selectRegion = adapter.getItem(position).getAreaName();
                adapter.setSelectedPosition(position);
                AppController controller = (AppController) getActivity().getApplicationContext();
                // apply() updates the in-memory preferences at once and writes them to disk in the
                // background, so the keys selectlinename and selectareaname can be read right
                // away.
                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getContext());
                SharedPreferences.Editor editor = preferences.edit();
                editor.putString("selectlinename", lineName);
                editor.putString("selectareaname", selectRegion);
                editor.apply();

                // The same pair is also kept on the application-wide controller, so other screens
                // in this process see the choice without reading preferences.
                controller.setSelectedAreaName(selectRegion);
                controller.setSelectedLineName(lineName);
                getActivity().finish();
            }
        });

        lineList.setOnCreateContextMenuListener((menu, v, menuInfo) -> {
            getActivity().getMenuInflater().inflate(R.menu.menu_linelist, menu);
        });
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        if (getUserVisibleHint()) {
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
            String lineName = ((TextView) info.targetView.findViewById(R.id.mlineHostName)).getText().toString();
            // The row's address becomes the ping host, while lineName is used for copying and for the
            // dialog title.
            String hostAddress = lines.get(info.position).getAddress();
            // If the row's visible host text is empty, neither menu action runs.
            if (!TextUtils.isEmpty(lineName)) {
                switch (item.getItemId()) {
                    case R.id.linelist_copy:
                        ClipboardManager manager = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                        ClipData clipData = ClipData.newPlainText("LineName", lineName);
                        manager.setPrimaryClip(clipData);
                        Toast.makeText(getContext(), "已经复制了: " + lineName, Toast.LENGTH_SHORT).show();
                        break;
                    case R.id.linelist_ping:
                        runPingTest(hostAddress, lineName);
                        break;
                    default:
                        break;
                }
            }
        }
        return super.onContextItemSelected(item);
    }

    private void runPingTest(String hostname, String lineName) {
        MaterialDialog.Builder builder = new MaterialDialog.Builder(getContext());
        builder.title("测速: " + lineName);
        builder.customView(R.layout.layout_oneping, true);
        builder.backgroundColor(getResources().getColor(R.color.colorPrimaryDark));
        builder.titleColorRes(android.R.color.white);
        builder.positiveText("关闭");
        builder.positiveColor(getResources().getColor(android.R.color.white));
        builder.limitIconToDefaultSize();
        builder.onPositive((dialog, which) -> {});
        MaterialDialog dialog = builder.build();
        TextView pingView = dialog.findViewById(R.id.pingrow);
        dialog.show();
        Display defaultDisplay = getActivity().getWindowManager().getDefaultDisplay();
        WindowManager.LayoutParams layoutParams = dialog.getWindow().getAttributes();
        // The dialog width is 90% of the display width, so a 720 px display gives 648 px.
        layoutParams.width = (int) (defaultDisplay.getWidth() * 0.9);
        dialog.getWindow().setAttributes(layoutParams);
        Toast.makeText(getContext(), "开始测速,大约需要3-5秒,请稍候", Toast.LENGTH_SHORT).show();

        PingTask pingTask = new PingTask(hostname, 4, 6, new StringBuffer());
        // The stopped flag is cleared before the polling and ping tasks start.
        pingTask.setFinished(false);

        // Poll the ping output and append each new line to the dialog
        ExecutorService outputExecutor = Executors.newFixedThreadPool(4);
        outputExecutor.execute(new Runnable(){
            @Override
            public void run(){
                String lastOutput = "";
                while(!pingTask.isFinished()) {
                    String output = pingTask.getOutput();
                    // A polled string is appended only if it is non-empty and differs from the
                    // previous one, so unchanged output shows up once.
                    if (!TextUtils.isEmpty(output) && !lastOutput.equals(output)) {
                        // Appends are posted to the main thread because the polling loop runs on
                        // an executor thread.
                        FragmentActivity activity = getActivity();
                        if (activity == null) {
                            break;
                        }
                        activity.runOnUiThread(() -> {
                            pingView.append("\n" + output);
                        });
                        lastOutput = output;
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
        // shutdown() lets both submitted tasks keep running until they return; it only blocks
        // further submissions.
        outputExecutor.shutdown();
        pingExecutor.shutdown();

        while (true) {
            if (outputExecutor.isShutdown() && pingExecutor.isShutdown()) {
                break;
            }
        }

        Timer timer = new Timer();
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                timer.cancel();
                FragmentActivity activity = getActivity();
                if (activity == null) {
                    return;
                }
                activity.runOnUiThread(() -> {
                    Toast.makeText(activity, "已完成单个测速", Toast.LENGTH_SHORT).show();
                });
            }
        };
        // The completion toast shows 4000 ms later, independent of when Pinger.runPing returns.
        timer.schedule(task, 4000);
    }
}
