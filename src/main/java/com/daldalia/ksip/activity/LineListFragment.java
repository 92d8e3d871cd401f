/*
 * Lists recently used line entries from BaseActivity.serverListManager.getMyLasts in a ListView
 * and highlights the selected one. Picking an entry that still has an area stores its line and
 * area names in SharedPreferences and AppController, then finishes the activity. A long-press menu
 * copies a line name or runs a ping test against its host address. The ping test runs
 * Pinger.runPing on one executor while another polls the shared PingTask and appends each new
 * output to a dialog. A Timer shows a completion toast after 4 seconds.
 */
package com.daldalia.ksip.activity;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.ContextMenu;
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
import com.daldalia.ksip.adapter.MyLastAdapter;
import com.daldalia.ksip.f.PingTask;
import com.daldalia.ksip.f.VpnLine;
import com.daldalia.ksip.ping.Pinger;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class LineListFragment extends Fragment {

    private ListView lineList;
    /**
     * The same list backs the adapter, so an adapter or menu position indexes it directly.
     */
    List<VpnLine> lines;
    private MyLastAdapter lineAdapter;
    String selectedLine;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.lastline, container, false);
        lineList = view.findViewById(R.id.lalinelist);
        loadLines();
        setupListeners();
        return view;
    }

    private void loadLines() {
        AppController controller = (AppController) getActivity().getApplicationContext();
        controller.getSelectedAreaName();
        selectedLine = controller.getSelectedLineName();
        // The adapter and lines share this list, so a position in the ListView maps to the same
        // index here.
        lines = BaseActivity.serverListManager.getMyLasts();
        lineAdapter = new MyLastAdapter(getContext(), lines);
        lineList.setAdapter(lineAdapter);

        // With a saved name, it finds the matching entry and highlights it. setSelection(i - 5)
        // scrolls so the row sits about five rows below the top: for i = 8 the list starts at row
        // 3.
        if (!TextUtils.isEmpty(selectedLine)) {
            for (int i = 0; i < lines.size(); i++) {
                String item_name = lines.get(i).getLineName();
                if (selectedLine.equals(item_name)) {
                    lineAdapter.setSelectedPosition(i);
                    lineList.setSelection(i - 5);
                    break;
                }
            }
        } else if (lines.size() > 0) {
            selectedLine = lineAdapter.getItem(0).getLineName();
            controller.setSelectedLineName(selectedLine);
            lineAdapter.setSelectedPosition(0);
        }
    }

    private void setupListeners() {
        lineList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> adapt, View view, int position, long id) {
                // An entry with an empty area name counts as deleted. It shows a toast and leaves
                // the selection unchanged.
                boolean is_deleted = TextUtils.isEmpty(lineAdapter.getItem(position).getAreaName());
                if (is_deleted) {
                    Toast.makeText(getContext(), "\u7ebf\u8def: " + lines.get(position).getLineName() + "\u5df2\u7ecf\u5220\u9664,\u8bf7\u9009\u62e9\u5176\u5b83\u7ebf\u8def", Toast.LENGTH_SHORT).show();
                } else {
                    String line_name = lineAdapter.getItem(position).getLineName();
                    String area_name = lineAdapter.getItem(position).getAreaName();
                    lineAdapter.setSelectedPosition(position);
                    AppController controller = (AppController) getActivity().getApplicationContext();
                    // Saved under "selectlinename" and "selectareaname". apply() writes
                    // asynchronously, and AppController is updated too, so the new choice is
                    // readable at once.
                    SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getContext());
                    SharedPreferences.Editor editor = sp.edit();
                    editor.putString("selectlinename", line_name);
                    editor.putString("selectareaname", area_name);
                    editor.apply();
                    controller.setSelectedAreaName(area_name);
                    controller.setSelectedLineName(line_name);
                    // Closes the hosting activity once the choice is stored.
                    getActivity().finish();
                }
            }
        });

        // Every long-press on a row inflates menu_linelist. The choice arrives in
        // onContextItemSelected.
        lineList.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu,
                                            View view, ContextMenu.ContextMenuInfo menuinfo) {
                getActivity().getMenuInflater().inflate(R.menu.menu_linelist, menu);
            }
        });
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Context menu selections are dispatched to each fragment in turn, so only the fragment
        // currently visible to the user acts on them.
        if (getUserVisibleHint()) {
            AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
            // The name is read from the pressed row's view, while the host address comes from
            // lines at the same position.
            String line_name = ((TextView) menuInfo.targetView.findViewById(R.id.lalineHostName)).getText().toString();
            String hostAddress = lines.get(menuInfo.position).getHostAddress();
            if (!TextUtils.isEmpty(line_name)) {
                switch (item.getItemId()) {
                    case R.id.linelist_copy:
                        ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                        ClipData clipdata = ClipData.newPlainText("LineName", line_name);
                        clipboard.setPrimaryClip(clipdata);
                        Toast.makeText(getContext(), "\u5df2\u7ecf\u590d\u5236\u4e86: " + line_name, Toast.LENGTH_SHORT).show();
                        break;
                    case R.id.linelist_ping:
                        runPingTest(hostAddress, line_name);
                }
            }
        }

        return super.onContextItemSelected(item);
    }

    /**
     * Opens a dialog titled with the server name and widens it to 90% of the display, for example
     * 972 px on a 1080 px screen. It then starts the poller and the ping on separate executors and
     * schedules a toast 4000 ms later. The dialog is never updated once the poller stops.
     */
    private void runPingTest(String ip_addr, String server) {
        MaterialDialog.Builder builder = new MaterialDialog.Builder(getContext());
        builder.title("\u6d4b\u901f: " + server);
        builder.customView(R.layout.layout_oneping, true);
        builder.backgroundColor(getResources().getColor(R.color.colorPrimaryDark));
        builder.titleColorRes(android.R.color.white);
        builder.positiveText("\u5173\u95ed");
        builder.positiveColor(getResources().getColor(android.R.color.white));
        builder.limitIconToDefaultSize();
        builder.onPositive((dialog, which) -> {

        });

        MaterialDialog dialog = builder.build();
        // The custom view is inflated by build(), so the TextView can be looked up before show().
        TextView pingView = dialog.findViewById(R.id.pingrow);

        dialog.show();
        // 修改对话框的宽度
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        WindowManager.LayoutParams layoutParams=dialog.getWindow().getAttributes();
        layoutParams.width = (int) (display.getWidth() * 0.9);
        dialog.getWindow().setAttributes(layoutParams);
        Toast.makeText(getContext(), "\u5f00\u59cb\u6d4b\u901f,\u5927\u7ea6\u9700\u89813-5\u79d2,\u8bf7\u7a0d\u5019", Toast.LENGTH_SHORT).show();

        // This one PingTask is shared by the ping worker, which writes it, and the poller, which
        // reads its output and finished flag.
        PingTask pingTask = new PingTask(ip_addr, 4, 6, new StringBuffer());
        // Marked unfinished before either worker starts, so the poller does not exit on its first
        // check.
        pingTask.setFinished(false);
        ExecutorService output_executor = Executors.newFixedThreadPool(4);
        output_executor.execute(new Runnable() {
            @Override
            public void run() {
                String lastOutput = "";
                // Spins until the task reports finished. It appends only non-empty output that
                // differs from the last one seen, so outputs "A", "A", "B" append "A" then "B". It
                // stops early if the fragment has lost its activity.
                while (true) {
                    if (pingTask.isFinished())
                        break;
                    String output = pingTask.getOutput();
                    if (!TextUtils.isEmpty(output) && !lastOutput.equals(output)) {
                        lastOutput = output;
                        FragmentActivity activity = getActivity();
                        if (activity == null)
                            break;
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // UI changes must happen on the main thread, so the append is
                                // posted there from the executor thread.
                                pingView.append("\n" + output);
                            }
                        });

                    }
                }
            }
        });

        ExecutorService ping_executor = Executors.newFixedThreadPool(4);
        ping_executor.execute(new Runnable() {
            @Override
            public void run() {
                Pinger.runPing(pingTask);
            }
        });

        // shutdown() stops new submissions while both running tasks continue. isShutdown is true
        // right after the calls, so the loop below does not wait for the ping.
        output_executor.shutdown();
        ping_executor.shutdown();
        while (!output_executor.isShutdown() || !ping_executor.isShutdown()) {

        }
        Timer ping_timer = new Timer();
        TimerTask ping_timertask = new TimerTask() {
            @Override
            public void run() {
                // Cancelling the Timer inside its own task ends its thread after this single run.
                ping_timer.cancel();
                FragmentActivity activity = getActivity();
                // Skips the toast when the fragment is no longer attached after the 4-second
                // delay.
                if (activity == null)
                    return;
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(activity, "\u5df2\u5b8c\u6210\u5355\u4e2a\u6d4b\u901f", Toast.LENGTH_SHORT).show();
                    }
                });
            }
        };
        ping_timer.schedule(ping_timertask, 4000);
    }
}
