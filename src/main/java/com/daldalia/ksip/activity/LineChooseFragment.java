/*
 * Lets the user pick a VPN line from the lines kept in BaseActivity.serverListManager, narrow them
 * by area, province, city and a host name keyword, sort and ping them, and refresh the whole store
 * from a downloaded CSV file. onCreateView binds the views, rebuilds every spinner and the list
 * from the store through refreshLists, then attaches the listeners. Each filter handler replaces
 * both the lines field and the list adapter, then tries to mark the line whose name AppController
 * holds. A tapped line is written to the default SharedPreferences and to AppController before the
 * host activity is finished. A refresh runs downloadCsv and then parseCsv, reporting through
 * progressHandler messages whose arg1 is 0 for failure, 1 for progress, 3 for parsed and 4 for the
 * final redraw, while startProgressWatch posts a failure if refreshing is still set after 15
 * seconds.
 */
package com.daldalia.ksip.activity;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.afollestad.materialdialogs.MaterialDialog;
import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.ANRequest;
import com.androidnetworking.common.Priority;
import com.androidnetworking.interfaces.DownloadListener;
import com.androidnetworking.interfaces.DownloadProgressListener;
import com.daimajia.numberprogressbar.NumberProgressBar;
import com.daldalia.ksip.AppController;
import com.daldalia.ksip.R;
import com.daldalia.ksip.adapter.AreaAdapter;
import com.daldalia.ksip.adapter.CityAdapter;
import com.daldalia.ksip.adapter.ProvinceAdapter;
import com.daldalia.ksip.adapter.VpnLineAdapter;
import com.daldalia.ksip.f.CollectComparator;
import com.daldalia.ksip.f.CollectReverseComparator;
import com.daldalia.ksip.f.PingTask;
import com.daldalia.ksip.f.RateComparator;
import com.daldalia.ksip.f.RateReverseComparator;
import com.daldalia.ksip.f.ReverseSpeedComparator;
import com.daldalia.ksip.f.SpeedComparator;
import com.daldalia.ksip.f.VpnLine;
import com.daldalia.ksip.ping.Pinger;
import com.daldalia.ksip.util.NetworkUtil;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class LineChooseFragment extends Fragment {
  private TextView currentLineInfo;
  private Spinner areaSpinner;
  private ListView lineList;
  private Spinner provinceSpinner;
  private Spinner citySpinner;
  private EditText findEdit;
  private ImageView findButton;
  ImageView displayLineIcon;
  ImageView speedSortIcon;
  ImageView rateSortIcon;
  ImageView collectSortIcon;
  ImageView dropdownIcon;
  ImageView batchSpeedIcon;
  ImageView skillIcon;
  ImageView contactIcon;
  ImageView flushButton;

  /**
   * Every filter change replaces this adapter with a new one built from the new lines list, so
   * listeners must always read it through this field and not keep an older reference.
   */
  VpnLineAdapter lineAdapter;
  private AreaAdapter areaAdapter;
  private ProvinceAdapter provinceAdapter;
  private CityAdapter cityAdapter;

  private NumberProgressBar progressBar;

  /**
   * Last download percentage, computed in the progress listener and sent as arg2 of an arg1 1
   * message.
   */
  private int progress = 0;
  /**
   * Shared by the UI thread, which clears it when the handler sees a failure or a parsed result,
   * and by the watch thread, which checks it once a second and stops when it turns false.
   */
  private boolean refreshing = false;
  /**
   * Created only when the refresh button is clicked, so downloadCsv, parseCsv and
   * startProgressWatch can post to it only after that click has run.
   */
  private Handler progressHandler;

  List<VpnLine> areas;
  /**
   * The list the list view currently shows; the sort toggles reorder it in place, the batch ping
   * walks it and the context menu indexes it by row position.
   */
  List<VpnLine> lines;
  List<VpnLine> provinces;
  List<VpnLine> cities;
  /**
   * Area name the lines were last loaded for; most handlers reread it from AppController before
   * use instead of relying on this field.
   */
  String selectedArea;
  String selectedLine;
  /**
   * An empty string means no province filter, which is what the placeholder row at spinner
   * position 0 stands for.
   */
  String selectedProvince;
  /**
   * An empty string means no city filter; it is set to a real name only when a city spinner row
   * above 0 is chosen.
   */
  String selectedCity;
  /**
   * Sort flag passed along with the "hostname" key to the sorted queries; displayLineIcon toggles
   * it, and every other filter or search resets it to false.
   */
  boolean lineDisplayMode = false;
  String searchKeyword;
  /**
   * Each sort flag records which comparator the next click applies and which icon is shown: false
   * means the next click applies the reverse order, true means it goes back to the plain
   * comparator.
   */
  boolean speedSorted = false;
  boolean rateSorted = false;
  boolean collectSorted = false;

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View chooseView = inflater.inflate(R.layout.chooseline,container,false);
    currentLineInfo = chooseView.findViewById(R.id.lcurrenlineinfo);
    areaSpinner = chooseView.findViewById(R.id.larealist);
    lineList = chooseView.findViewById(R.id.llinelist);
    provinceSpinner = chooseView.findViewById(R.id.lprovincespinner);
    citySpinner = chooseView.findViewById(R.id.lcityspinner);
    findEdit = chooseView.findViewById(R.id.lfindedit);
    findButton = chooseView.findViewById(R.id.lfindimg);
    displayLineIcon = chooseView.findViewById(R.id.ldisplaylineimg);
    speedSortIcon = chooseView.findViewById(R.id.ldisplayspeedimg);
    rateSortIcon = chooseView.findViewById(R.id.ldisplayrateimg);
    collectSortIcon = chooseView.findViewById(R.id.ldisplaycollectimg);
    dropdownIcon = chooseView.findViewById(R.id.ldisplaydropdown);
    batchSpeedIcon = chooseView.findViewById(R.id.lbatspeed);
    skillIcon = chooseView.findViewById(R.id.lchooseskill);
    contactIcon = chooseView.findViewById(R.id.lcontactcs);
    flushButton = chooseView.findViewById(R.id.lflushline);
    progressBar = chooseView.findViewById(R.id.number_progress_bar_one);
    // refreshLists runs before bindListeners, so every adapter and list field the listeners read
    // already exists when the listeners are attached.
    refreshLists();
    bindListeners();
    return chooseView;
  }

  // 下载线路csv文件
  private void downloadCsv(String url, String localName){
    // Builds the secstr query value by hashing twice: the MD5 hex of the username, characters 6 to
    // 11 of that 32-character digest, then the MD5 hex of those six characters and its characters
    // 8 to 13. The username must not be empty, because md5Hex returns "" for empty input and
    // substring(6,12) on "" throws StringIndexOutOfBoundsException.
    String secStr = ((AppController)getActivity().getApplicationContext()).getUsername();
    secStr = md5Hex(secStr).substring(6,12);  //计算secstr参数
    secStr = md5Hex(secStr).substring(8,14);
    // A separate OkHttp client with 10-second connect, read and write timeouts and no silent retry
    // on connection failure; the 15-second watch in startProgressWatch still covers the refresh as
    // a whole.
    okhttp3.OkHttpClient.Builder customBuilder = new okhttp3.OkHttpClient().newBuilder();
    customBuilder.connectTimeout(10, TimeUnit.SECONDS);
    customBuilder.readTimeout(10, TimeUnit.SECONDS);
    customBuilder.writeTimeout(10, TimeUnit.SECONDS);
    customBuilder.retryOnConnectionFailure(false);
    okhttp3.OkHttpClient customClient = customBuilder.build();
    // The file is written to the fragment context's cache directory under localName, and parseCsv
    // later opens it from AppController's cache directory.
    ANRequest.DownloadBuilder downloadRequest = AndroidNetworking.download(url, this.getContext().getCacheDir().getPath(), localName);
    downloadRequest.setTag("downloadCSV");
    // The plain user name and the derived secstr are both sent as query parameters.
    downloadRequest.addQueryParameter("UserID",((AppController)getActivity().getApplicationContext()).getUsername());
    downloadRequest.addQueryParameter("secstr",secStr);
    downloadRequest.setPriority(Priority.MEDIUM);
    downloadRequest.setOkHttpClient(customClient);

    ANRequest downloader = downloadRequest.build();
    downloader.setDownloadProgressListener(new DownloadProgressListener() {
      @Override
      public void onProgress(long bytesDownloaded, long totalBytes) {
        // When the server reports no content length, totalBytes is zero or negative and a fixed
        // estimate takes its place; with 600000 bytes received, that gives 600000 * 100 / 1200000
        // = 50 percent.
        if (totalBytes <= 0) {
          totalBytes = 1200000; // 总大小未知时按此估算
        }
        // Multiplying before dividing keeps the precision in long arithmetic: for 300 of 1200
        // bytes this gives 25, while dividing first would give 0.
        progress = (int) (bytesDownloaded * 100 / totalBytes);
        // arg1 1 tells the handler only to move the bar to the percentage held in arg2.
        Message message = new Message();
        message.arg1 = 1;
        message.arg2 = progress;
        progressHandler.sendMessage(message);
      }
    });
    downloader.startDownload(new DownloadListener() {
      @Override
      public void onDownloadComplete() {
        // The file name parsed here is fixed, so callers must pass "vpngate.csv" as localName for
        // the parse to read the downloaded file; the flush button, the only caller, does so.
        parseCsv("vpngate.csv"); //下载完成，开始解析
      }
    });
  }

  /**
   * Returns the MD5 digest of src's bytes, in the platform default charset, as 32 lowercase hex
   * characters, or "" when src is null or empty or MD5 is unavailable.
   */
  public static String md5Hex(String src){
    if (TextUtils.isEmpty(src)) {
      return "";
    }
    try {
      MessageDigest md5 = MessageDigest.getInstance("MD5");
      byte[] digest = md5.digest(src.getBytes());
      StringBuilder stringBuilder = new StringBuilder();
      for (byte b : digest) {
        // Masking with 0xFF maps a negative byte into 0 to 255, so byte -1 becomes "ff" rather
        // than "ffffffff". Values below 16 yield a single digit and get a leading zero, so 10
        // becomes "0a".
        String s = Integer.toHexString(b & 0xFF);
        if (s.length() == 1) {
          s = "0" + s;
        }
        stringBuilder.append(s);
      }
      return stringBuilder.toString();
    } catch (NoSuchAlgorithmException e) {
      e.printStackTrace();
    }
    return "";
  }

  // 对单个线路进行测速，弹出测速对话框
  private void pingSingleLine(String ip, String lineName){
    // Opens a dialog and streams ping output into it while two executor threads run: one runs the
    // ping, the other copies new output to the UI thread until the task reports it has finished.
    MaterialDialog.Builder builder = new MaterialDialog.Builder(this.getContext());
    builder.title("测速: " + lineName);
    builder.customView(R.layout.layout_oneping,true);
    builder.backgroundColor(this.getResources().getColor(R.color.colorPrimaryDark));
    builder.titleColorRes(android.R.color.white);
    builder.positiveText("关闭");
    builder.positiveColor(this.getResources().getColor(android.R.color.white));
    builder.limitIconToDefaultSize();
    builder.onPositive((dialog, which) -> { });
    MaterialDialog dialog = builder.build();
    // pingrow lives in the custom layout, so it is looked up on the built dialog; the watcher
    // thread appends to this view.
    TextView singleResult = dialog.findViewById(R.id.pingrow);
    dialog.show();
    Display display = this.getActivity().getWindowManager().getDefaultDisplay();
    // The window attributes are changed after show(); the width becomes 90 percent of the display
    // width, for example 972 pixels on a display 1080 pixels wide.
    WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
    lp.width = (int) (display.getWidth() * 0.9);
    dialog.getWindow().setAttributes(lp);
    Toast.makeText(getContext(), "开始测速,大约需要3-5秒,请稍候", Toast.LENGTH_SHORT).show();

    PingTask pingTask = new PingTask(ip,4,6,new StringBuffer());
    // The task is marked unfinished before either thread starts, so the watcher loop is entered
    // even if the ping has not begun yet.
    pingTask.setFinished(false);

    ExecutorService watchThread = Executors.newFixedThreadPool(4);
    watchThread.execute(new Runnable() {
      @Override
      public void run() {
        // getOutput is polled in a loop. Text is appended only when it is non-empty and differs
        // from the last non-empty text seen, so repeated polls of the same text add no duplicate
        // rows. The loop also stops when the activity is gone, which avoids posting to a detached
        // fragment.
        String lastOutput = "";
        while (!pingTask.isFinished()) {
          String output = pingTask.getOutput();
          if (!TextUtils.isEmpty(output)) {
            if (!lastOutput.equals(output)){
              FragmentActivity activity = getActivity();
              if (activity == null) {
                break;
              }
              activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                  singleResult.append("\n" + output);
                }
              });
            }
            lastOutput = output;
          }
        }
      }
    });

    ExecutorService pingThread = Executors.newFixedThreadPool(4);
    pingThread.execute(new Runnable() {
      @Override
      public void run() {
        Pinger.runPing(pingTask);
      }
    });

    // shutdown only stops new submissions; the tasks already submitted keep running to their end.
    watchThread.shutdown();
    pingThread.shutdown();
    while (!watchThread.isShutdown() || !pingThread.isShutdown()){}

    // The done toast is driven by a 4-second timer, not by the ping task. The timer cancels itself
    // on its first run, so its thread ends.
    Timer timer = new Timer();
    TimerTask timerTask = new TimerTask() {
      @Override
      public void run() {
        timer.cancel();
        FragmentActivity activity = getActivity();
        if (activity == null) {
          return;
        }
        activity.runOnUiThread(new Runnable() {
          @Override
          public void run() {
            Toast.makeText(activity, "已完成单个测速", Toast.LENGTH_SHORT).show();
          }
        });
      }
    };
    timer.schedule(timerTask, 4000);
  }

  // 读取下载完成的线路csv文件，保存到线路库中
  private void parseCsv(String csvName){
    // Opens the file from the app cache directory. If it cannot be opened, an arg1 0 message with
    // a string resource id in arg2 is sent and nothing else happens.
    BufferedReader bufferedReader = null;
    try {
      bufferedReader = new BufferedReader(new FileReader(AppController.getInstance().getCacheDir().getPath().concat("/").concat(csvName)));
    } catch (IOException e) {
      e.printStackTrace();
      Message message = new Message();
      message.arg1 = 0;
      message.arg2 = R.string.csv_file_error;
      progressHandler.sendMessage(message);
    }
    if (bufferedReader != null) {
      try {
        // Rows are split into two lists by prefix. For example, the lines "h1", "h2", "a,b",
        // "startconfig x", "c,d" give linelist ["a,b","c,d"] and configlist ["startconfig x"].
        List<String> linelist = new ArrayList<>();
        List<String> configlist = new ArrayList<>();
        String csvline;
        int lineNumber = 0;
        while ((csvline = bufferedReader.readLine()) != null) {
          if (lineNumber >= 2) { //前两行略过，非数据内容
            if (csvline.startsWith("startconfig")) {
              configlist.add(csvline);
            } else {
              linelist.add(csvline);
            }
          }
          lineNumber += 1;
        }
        // The store is cleared once the whole file is read, so the new rows replace the old ones
        // rather than adding to them.
        BaseActivity.serverListManager.clearServers();
        // An exception while reading jumps to the catch before clearServers runs, so a failed read
        // leaves the stored lines as they were.
        BaseActivity.serverListManager.saveServers(linelist);
        BaseActivity.serverListManager.saveConfigs(configlist);
        // arg1 3, sent 200 ms later, tells the handler that parsing succeeded; the handler then
        // fills the bar and schedules the arg1 4 step that redraws the lists.
        Message message = new Message();
        message.arg1 = 3;
        progressHandler.sendMessageDelayed(message, 200);
      } catch (Exception e) {
        e.printStackTrace();
        // Any exception while reading or saving becomes an arg1 0 message carrying a parse-error
        // string id; the finally block still closes the reader.
        Message message = new Message();
        message.arg1 = 0;
        message.arg2 = R.string.csv_file_error_parsing;
        progressHandler.sendMessage(message);
      } finally {
        try {
          bufferedReader.close();
        } catch (IOException e) {
          e.printStackTrace();
        }
      }
    }
  }

  // 刷新各个下拉选单，显示线路
  private void refreshLists(){
    // 读取地域并设置列表
    AppController appController = (AppController) getActivity().getApplicationContext();
    // Rebuilds all spinners and the line list from the store, restoring the saved area and line if
    // they are still present. It also resets province, city, search and sort state.
    selectedArea = appController.getSelectedAreaName();
    // Both saved names come from AppController, so a line tapped earlier is restored here after a
    // refresh.
    selectedLine = appController.getSelectedLineName();
    // When no area is saved, areaAdapter.getItem(0) below requires getAreas to return at least one
    // area.
    areas = BaseActivity.serverListManager.getAreas();
    areaAdapter = new AreaAdapter(getContext(),areas);
    areaSpinner.setAdapter(areaAdapter);
    // If the saved area is not in the list, no position is marked and selectedArea keeps the saved
    // name, so the next query runs for that name.
    if (!TextUtils.isEmpty(selectedArea)){  //试图在地域列表中复现之前曾经选择的地域
      for(int i=0; i<areas.size(); i++){
        String areaItem = areas.get(i).getArea();
        if (selectedArea.equals(areaItem)) {
          areaAdapter.setSelectedPosition(i);
          areaSpinner.setSelection(i);
          break;
        }
      }
    } else {  // 没有之前的选择，选择第一个地域
      selectedArea = areaAdapter.getItem(0).getArea();
      appController.setSelectedAreaName(selectedArea);
      areaAdapter.setSelectedPosition(0);
    }
    // 根据地域列出线路
    lines = BaseActivity.serverListManager.findByCountry(selectedArea);
    lineAdapter = new VpnLineAdapter(getContext(),lines);
    lineList.setAdapter(lineAdapter);
    // Restores the saved line by marking it and scrolling it about five rows below the top; a
    // match at index 12 scrolls to 7. The label shows the match's region and name, and when there
    // is no match the label stays as it was.
    if (!TextUtils.isEmpty(selectedLine)){  // 试图用之前的选中线路复现当前选中的线路
      for (int i=0; i<lines.size(); i++){
        String lineName = lines.get(i).getLineName();
        if (selectedLine.equals(lineName)){
          lineAdapter.setSelectedPosition(i);
          lineList.setSelection(i-5);
          String region = lines.get(i).getRegion();
          String name = lines.get(i).getLineName();
          currentLineInfo.setText("上次选择:  " + region + " > " + name);
          break;
        }
      }
    } else if (lines.size()>0) { // 没有之前的选择，则选第一条线路
      selectedLine = lineAdapter.getItem(0).getLineName();
      appController.setSelectedLineName((selectedLine));
      lineAdapter.setSelectedPosition(0);
    }
    // 根据地域列出省份，城市列表置空
    provinces = BaseActivity.serverListManager.listProvincesByCountry(selectedArea);
    // A placeholder row carrying the prompt texts is put at index 0. Position 0 in the province
    // and city spinners means no filter, which matches selectedProvince and selectedCity being "".
    VpnLine allprovince = new VpnLine("","",0,1,"","","","请选择省份","请选择城市","","","","","","","","","","","","","",0,"",1,"",0.1,0.2,0,0,1,"",2,"");
    provinces.add(0, allprovince);
    provinceAdapter = new ProvinceAdapter(getContext(), provinces);
    provinceSpinner.setAdapter(provinceAdapter);
    selectedProvince = "";
    // The city list holds only its placeholder until a province is chosen.
    cities = new ArrayList<>();
    VpnLine allcity = new VpnLine("","",0,1,"","","","请选择省份","请选择城市","","","","","","","","","","","","","",0,"",1,"",0.1,0.2,0,0,1,"",2,"");
    cities.add(0, allcity);
    cityAdapter = new CityAdapter(getContext(), cities);
    citySpinner.setAdapter(cityAdapter);
    selectedCity = "";
    // 清空搜索控制
    findEdit.setText("");
    searchKeyword = "";
    lineDisplayMode = false;
    displayLineIcon.setImageResource(R.drawable.displayline);
    speedSorted = false;
    speedSortIcon.setImageResource(R.drawable.displayspeed);
    rateSorted = false;
    rateSortIcon.setImageResource(R.drawable.displayrate);
    collectSorted = false;
    collectSortIcon.setImageResource(R.drawable.displaycollet);
  }

  //设置列表响应事件
  private void bindListeners() {
    //选择地域
    areaSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
      @Override
      public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // Choosing an area clears search and sorting, saves the area under "selectareaname" in the
        // default SharedPreferences and in AppController, reloads that area's lines and provinces,
        // and clears the province filter. The selectedArea field is not assigned here; later
        // handlers reread the area from AppController.
        String area = areaAdapter.getItem(position).getArea();
        areaAdapter.setSelectedPosition(position);
        findEdit.setText(""); // 搜索框清空
        searchKeyword = "";
        lineDisplayMode = false;
        displayLineIcon.setImageResource(R.drawable.displayline);
        speedSorted = false;
        speedSortIcon.setImageResource(R.drawable.displayspeed);
        rateSorted = false;
        rateSortIcon.setImageResource(R.drawable.displayrate);
        collectSorted = false;
        collectSortIcon.setImageResource(R.drawable.displaycollet);
        AppController appController = (AppController)getActivity().getApplicationContext();
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("selectareaname", area);
        editor.apply();
        appController.setSelectedAreaName(area);
        // The new list has no marked line, because this handler does not try to restore the saved
        // line.
        lines = BaseActivity.serverListManager.findByCountry(area);
        lineAdapter = new VpnLineAdapter(getContext(), lines);
        lineList.setAdapter(lineAdapter);
        provinces = BaseActivity.serverListManager.listProvincesByCountry(area);
        VpnLine allprovince = new VpnLine("","",0,1,"","","","请选择省份","请选择城市","","","","","","","","","","","","","",0,"",1,"",0.1,0.2,0,0,1,"",2,"");
        provinces.add(0, allprovince);
        provinceAdapter = new ProvinceAdapter(getContext(), provinces);
        provinceSpinner.setAdapter(provinceAdapter);
        selectedProvince = "";
      }

      @Override
      public void onNothingSelected(AdapterView<?> parent) { }
    });

    //打开下拉
    dropdownIcon.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // Tapping the dropdown icon opens the area spinner's popup, the same as tapping the
        // spinner itself.
        areaSpinner.performClick();
      }
    });

    //选择线路
    lineList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Saves the tapped line under "selectlinename" and in AppController, shows it in the
        // label, then finishes the host activity; the choice is passed on only through these
        // stored values.
        String lineName = lineAdapter.getItem(position).getLineName();
        String region = lineAdapter.getItem(position).getRegion();
        lineAdapter.setSelectedPosition(position);
        AppController appController = (AppController) getActivity().getApplicationContext();
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("selectlinename", lineName);
        editor.apply();
        appController.setSelectedLineName((lineName));
        selectedArea = appController.getSelectedAreaName();
        currentLineInfo.setText("当前选择:  " + region + " > " + lineName);
        LineChooseFragment.this.getActivity().finish();
      }
    });

    // 线路列表长按，复制/测速
    lineList.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
      @Override
      public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // Long-pressing a row shows this menu; the chosen item is handled in
        // onContextItemSelected.
        getActivity().getMenuInflater().inflate(R.menu.menu_linelist, menu);
      }
    });

    // 选择省份
    provinceSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
      @Override
      public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
        // Search and sort state are reset first. Position 0, the placeholder, then shows every
        // line of the area and empties the cities; any other position filters by that province and
        // loads its cities.
        provinceAdapter.setSelectedPosition(position);
        findEdit.setText(""); // 搜索框清空
        searchKeyword = "";
        lineDisplayMode = false;
        displayLineIcon.setImageResource(R.drawable.displayline);
        speedSorted = false;
        speedSortIcon.setImageResource(R.drawable.displayspeed);
        rateSorted = false;
        rateSortIcon.setImageResource(R.drawable.displayrate);
        collectSorted = false;
        collectSortIcon.setImageResource(R.drawable.displaycollet);
        AppController appController = (AppController)getActivity().getApplicationContext();
        selectedArea = appController.getSelectedAreaName();
        // The line name is reread from AppController, so it reflects the line last chosen by
        // tapping.
        selectedLine = appController.getSelectedLineName();
        if (position == 0){
          lines = BaseActivity.serverListManager.findByCountry(selectedArea);
          lineAdapter = new VpnLineAdapter(getContext(), lines);
          lineList.setAdapter(lineAdapter);
          selectedProvince = "";
          if (!TextUtils.isEmpty(selectedLine)) {  //试图在线路列表中复现之前曾经选择的线路
            for (int i = 0; i < lines.size(); i++) {
              String lineName = lines.get(i).getLineName();
              if (selectedLine.equals(lineName)) {
                lineAdapter.setSelectedPosition(i);
                lineList.setSelection(i - 5); // 向上滚动可见5条线路
                break;
              }
            }
          } else {  // 没有之前的选择，则选地域下面第一条线路
            selectedLine = lineAdapter.getItem(0).getLineName();
            lineAdapter.setSelectedPosition(0);
          }
          cities = new ArrayList<>();
          VpnLine allcity = new VpnLine("","",0,1,"","","","请选择省份","请选择城市","","","","","","","","","","","","","",0,"",1,"",0.1,0.2,0,0,1,"",2,"");
          cities.add(0, allcity);
          cityAdapter = new CityAdapter(getContext(), cities);
        } else { //选择具体省份
          selectedProvince = provinceAdapter.getItem(position).getProvince();
          lines = BaseActivity.serverListManager.findByCountryAndProvince(selectedArea, selectedProvince);
          lineAdapter = new VpnLineAdapter(getContext(), lines);
          lineList.setAdapter(lineAdapter);
          if (!TextUtils.isEmpty(selectedLine)) {  //试图在省份列表中复现之前曾经选择的线路
            for (int i = 0; i < lines.size(); i++) {
              String lineName = lines.get(i).getLineName();
              if (selectedLine.equals(lineName)) {
                lineAdapter.setSelectedPosition(i);
                lineList.setSelection(i - 5); // 向上滚动可见5条线路
                break;
              }
            }
          } else {  // 没有之前的选择，则选省份下面第一条线路
            selectedLine = lineAdapter.getItem(0).getLineName();
            lineAdapter.setSelectedPosition(0);
          }
          cities = BaseActivity.serverListManager.listCitiesByCountryProvince(selectedArea, selectedProvince);
          VpnLine allcity = new VpnLine("","",0,1,"","","","请选择省份","请选择城市","","","","","","","","","","","","","",0,"",1,"",0.1,0.2,0,0,1,"",2,"");
          cities.add(0, allcity);
          cityAdapter = new CityAdapter(getContext(), cities);
        }
        // Replacing the city adapter and clearing selectedCity drops any city filter left over
        // from the previous province.
        citySpinner.setAdapter(cityAdapter);
        selectedCity = "";
      }
      @Override
      public void onNothingSelected(AdapterView<?> adapterView) { }
    });

    //选择城市
    citySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
      @Override
      public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
        // Position 0 falls back to the province's lines when a province is set, and otherwise to
        // all lines of the area; other positions filter by area, province and city. Finding the
        // saved line returns at once, since nothing else remains to do.
        cityAdapter.setSelectedPosition(position);
        findEdit.setText(""); // 搜索框清空
        searchKeyword = "";
        lineDisplayMode = false;
        displayLineIcon.setImageResource(R.drawable.displayline);
        speedSorted = false;
        speedSortIcon.setImageResource(R.drawable.displayspeed);
        rateSorted = false;
        rateSortIcon.setImageResource(R.drawable.displayrate);
        collectSorted = false;
        collectSortIcon.setImageResource(R.drawable.displaycollet);
        AppController appController = (AppController)getActivity().getApplicationContext();
        selectedArea = appController.getSelectedAreaName();
        selectedLine = appController.getSelectedLineName();
        if (position == 0) {
          selectedCity = "";
          if (TextUtils.isEmpty(selectedProvince)) { //显示地域下所有线路
            lines = BaseActivity.serverListManager.findByCountry(selectedArea);
            lineAdapter = new VpnLineAdapter(getContext(), lines);
            lineList.setAdapter(lineAdapter);
            if (!TextUtils.isEmpty(selectedLine)) {  //试图在线路列表中复现之前曾经选择的线路
              for (int i = 0; i < lines.size(); i++) {
                String lineName = lines.get(i).getLineName();
                if (selectedLine.equals(lineName)) {
                  lineAdapter.setSelectedPosition(i);
                  lineList.setSelection(i - 5); // 向上滚动可见5条线路
                  return;
                }
              }
            } else {  // 没有之前的选择，则选地域下面第一条线路
              selectedLine = lineAdapter.getItem(0).getLineName();
              lineAdapter.setSelectedPosition(0);
            }
          } else { //显示省份下所有线路
            lines = BaseActivity.serverListManager.findByCountryAndProvince(selectedArea, selectedProvince);
            lineAdapter = new VpnLineAdapter(getContext(), lines);
            lineList.setAdapter(lineAdapter);
            if (!TextUtils.isEmpty(selectedLine)) {  //试图在省份列表中复现之前曾经选择的线路
              for (int i = 0; i < lines.size(); i++) {
                String lineName = lines.get(i).getLineName();
                if (selectedLine.equals(lineName)) {
                  lineAdapter.setSelectedPosition(i);
                  lineList.setSelection(i - 5); // 向上滚动可见5条线路
                  return;
                }
              }
            } else {  // 没有之前的选择，则选省份下面第一条线路
              selectedLine = lineAdapter.getItem(0).getLineName();
              lineAdapter.setSelectedPosition(0);
            }
          }
          return;
        }
        // The city name comes from the chosen row and narrows the query to area, province and city
        // together.
        selectedCity = cityAdapter.getItem(position).getCity();
        lines = BaseActivity.serverListManager.findByCountryProvinceCity(selectedArea, selectedProvince, selectedCity);
        lineAdapter = new VpnLineAdapter(getContext(), lines);
        lineList.setAdapter(lineAdapter);
        if (!TextUtils.isEmpty(selectedLine)) {  //试图在城市列表中复现之前曾经选择的线路
          for (int i = 0; i < lines.size(); i++) {
            String lineName = lines.get(i).getLineName();
            if (selectedLine.equals(lineName)) {
              lineAdapter.setSelectedPosition(i);
              lineList.setSelection(i - 5); // 向上滚动可见5条线路
              return;
            }
          }
        } else {  // 没有之前的选择，则选城市下面第一条线路
          selectedLine = lineAdapter.getItem(0).getLineName();
          lineAdapter.setSelectedPosition(0);
        }
      }
      @Override
      public void onNothingSelected(AdapterView<?> adapterView) { }
    });

    //支持搜索框回车键
    findEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
      @Override
      public boolean onEditorAction(TextView findEdit, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_SEARCH){
          // The Enter key with the search action runs the same handler as tapping the search icon;
          // returning false leaves the event unconsumed.
          LineChooseFragment.this.findButton.callOnClick(); //回车键触发查找图标点击事件
        }
      return false;
      }
    });

    //查找线路
    findButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Searching resets the display mode and sort flags but keeps the area, province and city
        // filters, and chooses the query by which of them are set. For example, province "P", city
        // "" and keyword "ab" query findByCountryProvinceAndHostName(area, "P", "ab").
        lineDisplayMode = false;
        displayLineIcon.setImageResource(R.drawable.displayline);
        speedSorted = false;
        speedSortIcon.setImageResource(R.drawable.displayspeed);
        rateSorted = false;
        rateSortIcon.setImageResource(R.drawable.displayrate);
        collectSorted = false;
        collectSortIcon.setImageResource(R.drawable.displaycollet);
        AppController appController = (AppController)getActivity().getApplicationContext();
        selectedArea = appController.getSelectedAreaName();
        selectedLine = appController.getSelectedLineName();
        // Trimming means a keyword made only of spaces counts as empty, so the plain filtered list
        // is shown.
        searchKeyword = findEdit.getText().toString().trim();
        //根据找到的内容进行显示
        if (!TextUtils.isEmpty(searchKeyword)){
          if (TextUtils.isEmpty(selectedProvince)) { //全地域搜索
            lines = BaseActivity.serverListManager.findByCountryAndHostName(selectedArea, searchKeyword);
            lineAdapter = new VpnLineAdapter(getContext(), lines);
            lineList.setAdapter(lineAdapter);
            if (!TextUtils.isEmpty(selectedLine)) {  //试图在线路列表中复现之前曾经选择的线路
              for (int i = 0; i < lines.size(); i++) {
                String lineName = lines.get(i).getLineName();
                if (selectedLine.equals(lineName)) {
                  lineAdapter.setSelectedPosition(i);
                  lineList.setSelection(i - 5); // 向上滚动可见5条线路
                  return;
                }
              }
            } else {  // 没有之前的选择，则选第一条线路
              selectedLine = lineAdapter.getItem(0).getLineName();
              lineAdapter.setSelectedPosition(0);
            }
            return;
          } else {
            if (TextUtils.isEmpty(selectedCity)) {  //省份下搜索
              lines = BaseActivity.serverListManager.findByCountryProvinceAndHostName(selectedArea, selectedProvince, searchKeyword);
              lineAdapter = new VpnLineAdapter(getContext(), lines);
              lineList.setAdapter(lineAdapter);
              if (!TextUtils.isEmpty(selectedLine)) {  //试图在线路列表中复现之前曾经选择的线路
                for (int i = 0; i < lines.size(); i++) {
                  String lineName = lines.get(i).getLineName();
                  if (selectedLine.equals(lineName)) {
                    lineAdapter.setSelectedPosition(i);
                    lineList.setSelection(i - 5); // 向上滚动可见5条线路
                    return;
                  }
                }
              } else {  // 没有之前的选择，则选第一条线路
                selectedLine = lineAdapter.getItem(0).getLineName();
                lineAdapter.setSelectedPosition(0);
              }
            } else {  //城市下搜索
              lines = BaseActivity.serverListManager.findByCountryProvinceCityHostName(selectedArea, selectedProvince, selectedCity, searchKeyword);
              lineAdapter = new VpnLineAdapter(getContext(), lines);
              lineList.setAdapter(lineAdapter);
              if (!TextUtils.isEmpty(selectedLine)) {  //试图在线路列表中复现之前曾经选择的线路
                for (int i = 0; i < lines.size(); i++) {
                  String lineName = lines.get(i).getLineName();
                  if (selectedLine.equals(lineName)) {
                    lineAdapter.setSelectedPosition(i);
                    lineList.setSelection(i - 5); // 向上滚动可见5条线路
                    return;
                  }
                }
              } else {  // 没有之前的选择，则选第一条线路
                selectedLine = lineAdapter.getItem(0).getLineName();
                lineAdapter.setSelectedPosition(0);
              }
            }
          }
        } else { //搜索框内容为空，则根据筛选条件显示线路
          if (TextUtils.isEmpty(selectedProvince)) { //显示地域下所有线路
            // With an empty keyword and no province, the area query still goes through
            // findByCountryAndHostName with the empty keyword.
            lines = BaseActivity.serverListManager.findByCountryAndHostName(selectedArea, searchKeyword);
            lineAdapter = new VpnLineAdapter(getContext(), lines);
            lineList.setAdapter(lineAdapter);
            if (!TextUtils.isEmpty(selectedLine)) {  //试图在线路列表中复现之前曾经选择的线路
              for (int i = 0; i < lines.size(); i++) {
                String lineName = lines.get(i).getLineName();
                if (selectedLine.equals(lineName)) {
                  lineAdapter.setSelectedPosition(i);
                  lineList.setSelection(i - 5); // 向上滚动可见5条线路
                  return;
                }
              }
            } else {  // 没有之前的选择，则选地域下面第一条线路
              selectedLine = lineAdapter.getItem(0).getLineName();
              lineAdapter.setSelectedPosition(0);
            }
          } else {
            if (TextUtils.isEmpty(selectedCity)) { //显示省份下所有线路
              lines = BaseActivity.serverListManager.findByCountryAndProvince(selectedArea, selectedProvince);
              lineAdapter = new VpnLineAdapter(getContext(), lines);
              lineList.setAdapter(lineAdapter);
              if (!TextUtils.isEmpty(selectedLine)) {  //试图在省份列表中复现之前曾经选择的线路
                for (int i = 0; i < lines.size(); i++) {
                  String lineName = lines.get(i).getLineName();
                  if (selectedLine.equals(lineName)) {
                    lineAdapter.setSelectedPosition(i);
                    lineList.setSelection(i - 5); // 向上滚动可见5条线路
                    return;
                  }
                }
              } else {  // 没有之前的选择，则选省份下面第一条线路
                selectedLine = lineAdapter.getItem(0).getLineName();
                lineAdapter.setSelectedPosition(0);
              }
            } else { //显示城市下所有线路
              lines = BaseActivity.serverListManager.findByCountryProvinceCity(selectedArea, selectedProvince, selectedCity);
              lineAdapter = new VpnLineAdapter(getContext(), lines);
              lineList.setAdapter(lineAdapter);
              if (!TextUtils.isEmpty(selectedLine)) {  //试图在城市列表中复现之前曾经选择的线路
                for (int i = 0; i < lines.size(); i++) {
                  String lineName = lines.get(i).getLineName();
                  if (selectedLine.equals(lineName)) {
                    lineAdapter.setSelectedPosition(i);
                    lineList.setSelection(i - 5); // 向上滚动可见5条线路
                    return;
                  }
                }
              } else {  // 没有之前的选择，则选城市下面第一条线路
                selectedLine = lineAdapter.getItem(0).getLineName();
                lineAdapter.setSelectedPosition(0);
              }
            }
          }
        }
      }
    });

    //切换线路显示模式
    displayLineIcon.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Flips lineDisplayMode and reloads the current scope through the sorted queries, using
        // key "hostname", the new flag, and the keyword when one is set. Unlike the filter
        // handlers, it only marks a restored line without scrolling to it, and it leaves the three
        // sort flags as they were.
        AppController appController = (AppController)getActivity().getApplicationContext();
        selectedArea = appController.getSelectedAreaName();
        selectedLine = appController.getSelectedLineName();
        if (!lineDisplayMode) { // 显示模式
          lineDisplayMode = true;
          displayLineIcon.setImageResource(R.drawable.displayline2);
        } else {
          lineDisplayMode = false;
          displayLineIcon.setImageResource(R.drawable.displayline);
        }

        if (TextUtils.isEmpty(selectedProvince)) { //显示地域下所有线路
          if (TextUtils.isEmpty(searchKeyword)) {  //显示所有线路
            // With no province, the whole area is listed, narrowed by the keyword when one is set.
            lines = BaseActivity.serverListManager.listByCountrySorted(selectedArea, "hostname", lineDisplayMode);
            lineAdapter = new VpnLineAdapter(getContext(), lines);
            lineList.setAdapter(lineAdapter);
            if (!TextUtils.isEmpty(selectedLine)) {  //试图在线路列表中复现之前曾经选择的线路
              for (int i = 0; i < lines.size(); i++) {
                String lineName = lines.get(i).getLineName();
                if (selectedLine.equals(lineName)) {
                  lineAdapter.setSelectedPosition(i);
                  return;
                }
              }
            } else {  // 没有之前的选择，则选第一条线路
              selectedLine = lineAdapter.getItem(0).getLineName();
              lineAdapter.setSelectedPosition(0);
            }
          } else { // 从搜索框显示线路
            lines = BaseActivity.serverListManager.listByCountryHostNameSorted(selectedArea, "hostname", lineDisplayMode,searchKeyword);
            lineAdapter = new VpnLineAdapter(getContext(), lines);
            lineList.setAdapter(lineAdapter);
            if (!TextUtils.isEmpty(selectedLine)) {  //试图在线路列表中复现之前曾经选择的线路
              for (int i = 0; i < lines.size(); i++) {
                String lineName = lines.get(i).getLineName();
                if (selectedLine.equals(lineName)) {
                  lineAdapter.setSelectedPosition(i);
                  return;
                }
              }
            } else {  // 没有之前的选择，则选第一条线路
              selectedLine = lineAdapter.getItem(0).getLineName();
              lineAdapter.setSelectedPosition(0);
            }
          }
        } else { //显示省份线路
          if (TextUtils.isEmpty(selectedCity)) { //显示省份下所有线路
            if (TextUtils.isEmpty(searchKeyword)) { //显示所有线路
              // With a province but no city, the province's lines are listed.
              lines = BaseActivity.serverListManager.listByCountryProvinceSorted(selectedArea, selectedProvince, "hostname", lineDisplayMode);
              lineAdapter = new VpnLineAdapter(getContext(), lines);
              lineList.setAdapter(lineAdapter);
              if (!TextUtils.isEmpty(selectedLine)) {  //试图在线路列表中复现之前曾经选择的线路
                for (int i = 0; i < lines.size(); i++) {
                  String lineName = lines.get(i).getLineName();
                  if (selectedLine.equals(lineName)) {
                    lineAdapter.setSelectedPosition(i);
                    return;
                  }
                }
              } else {  // 没有之前的选择，则选第一条线路
                selectedLine = lineAdapter.getItem(0).getLineName();
                lineAdapter.setSelectedPosition(0);
              }
            } else { //从搜索框显示线路
              lines = BaseActivity.serverListManager.listByCountryProvinceHostNameSorted(selectedArea, selectedProvince, "hostname", lineDisplayMode, searchKeyword);
              lineAdapter = new VpnLineAdapter(getContext(), lines);
              lineList.setAdapter(lineAdapter);
              if (!TextUtils.isEmpty(selectedLine)) {  //试图在线路列表中复现之前曾经选择的线路
                for (int i = 0; i < lines.size(); i++) {
                  String lineName = lines.get(i).getLineName();
                  if (selectedLine.equals(lineName)) {
                    lineAdapter.setSelectedPosition(i);
                    return;
                  }
                }
              } else {  // 没有之前的选择，则选第一条线路
                selectedLine = lineAdapter.getItem(0).getLineName();
                lineAdapter.setSelectedPosition(0);
              }
            }
          } else { // 显示城市线路
            if (TextUtils.isEmpty(searchKeyword)) { // 显示所有线路
              // With a city chosen, the narrowest scope, area, province and city, is listed.
              lines = BaseActivity.serverListManager.listByCountryProvinceCitySorted(selectedArea, selectedProvince, selectedCity, "hostname", lineDisplayMode);
              lineAdapter = new VpnLineAdapter(getContext(), lines);
              lineList.setAdapter(lineAdapter);
              if (!TextUtils.isEmpty(selectedLine)) {  //试图在线路列表中复现之前曾经选择的线路
                for (int i = 0; i < lines.size(); i++) {
                  String lineName = lines.get(i).getLineName();
                  if (selectedLine.equals(lineName)) {
                    lineAdapter.setSelectedPosition(i);
                    return;
                  }
                }
              } else {  // 没有之前的选择，则选第一条线路
                selectedLine = lineAdapter.getItem(0).getLineName();
                lineAdapter.setSelectedPosition(0);
              }
            } else { //从搜索框显示线路
              lines = BaseActivity.serverListManager.listByCountryProvinceCityHostNameSorted(selectedArea, selectedProvince, selectedCity, "hostname", lineDisplayMode, searchKeyword);
              lineAdapter = new VpnLineAdapter(getContext(), lines);
              lineList.setAdapter(lineAdapter);
              if (!TextUtils.isEmpty(selectedLine)) {  //试图在线路列表中复现之前曾经选择的线路
                for (int i = 0; i < lines.size(); i++) {
                  String lineName = lines.get(i).getLineName();
                  if (selectedLine.equals(lineName)) {
                    lineAdapter.setSelectedPosition(i);
                    return;
                  }
                }
              } else {  // 没有之前的选择，则选第一条线路
                selectedLine = lineAdapter.getItem(0).getLineName();
                lineAdapter.setSelectedPosition(0);
              }
            }
          }
        }
      }
    });

    //按速度排序/反向排序
    speedSortIcon.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // The first click sorts with SpeedComparator and then with ReverseSpeedComparator; because
        // Collections.sort is stable, rows the reverse comparator treats as equal keep the order
        // the first sort gave them. The next click sorts with SpeedComparator alone. Either way
        // the lines list is reordered in place and the adapter is told to redraw.
        if (!speedSorted) {
          speedSorted = true;
          speedSortIcon.setImageResource(R.drawable.displayspeed2);
          Collections.sort(lines, new SpeedComparator());
          Collections.sort(lines, new ReverseSpeedComparator());
        } else {
          speedSorted = false;
          speedSortIcon.setImageResource(R.drawable.displayspeed);
          Collections.sort(lines, new SpeedComparator());
        }
        lineAdapter.notifyDataSetChanged();
      }
    });

    //按成功率排序/反向排序
    rateSortIcon.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Uses the same two-step pattern as the speed sort, with the rate comparators.
        if (!rateSorted) {
          rateSorted = true;
          rateSortIcon.setImageResource(R.drawable.displayrate2);
          Collections.sort(lines, new RateComparator());
          Collections.sort(lines, new RateReverseComparator());
        } else {
          rateSorted = false;
          rateSortIcon.setImageResource(R.drawable.displayrate);
          Collections.sort(lines, new RateComparator());
        }
        lineAdapter.notifyDataSetChanged();
      }
    });

    //按收藏排序/反向排序
    collectSortIcon.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Uses the same two-step pattern, with the collect comparators.
        if (!collectSorted) {
          collectSorted = true;
          collectSortIcon.setImageResource(R.drawable.displaycollet2);
          Collections.sort(lines, new CollectComparator());
          Collections.sort(lines, new CollectReverseComparator());
        } else {
          collectSorted = false;
          collectSortIcon.setImageResource(R.drawable.displaycollet);
          Collections.sort(lines, new CollectComparator());
        }
        lineAdapter.notifyDataSetChanged();
      }
    });

    //批量测速
    batchSpeedIcon.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // The icon shows its busy image until the completion task resets it.
        batchSpeedIcon.setImageDrawable(getResources().getDrawable(R.drawable.batspeed2));
        Toast.makeText(getContext(), "开始测速,大约需要3-10秒,请稍候", Toast.LENGTH_SHORT).show();
        // Pinging starts on a Timer thread 1 second after the click, so the click handler returns
        // at once; lines is read at that moment, so the list shown then is the one pinged.
        Timer timer = new Timer();
        TimerTask timerTask = new TimerTask() {
          @Override
          public void run() {
            timer.cancel();
            // Submits one task per line, with up to 500 running at a time. Each result is written
            // back on the UI thread to the line it was pinged for.
            ExecutorService pingExecutor = Executors.newFixedThreadPool(500);
            for (int i=0; i<lines.size(); i++){
              // Each task captures its own line object and ip before submission, so it stays bound
              // to the row at index i even if a filter handler replaces the lines field while
              // pings run.
              final String ip = lines.get(i).getIp();
              final VpnLine line = lines.get(i);
              pingExecutor.execute(new Runnable() {
                @Override
                public void run() {
                  PingTask pingTask = new PingTask(ip,3,5,new StringBuffer());
                  Pinger.runPing(pingTask);
                  String result = pingTask.getResult();
                  // A null activity means the fragment was detached, and the result is dropped.
                  FragmentActivity activity = getActivity();
                  if (activity == null) {
                    return;
                  }
                  activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                      line.setPingResult(result);
                      lineAdapter.notifyDataSetChanged();
                    }
                  });
                }
              });
            }
            // shutdown lets the submitted pings finish; the timer thread then waits until every
            // task has ended before scheduling the completion step.
            pingExecutor.shutdown();
            while (!pingExecutor.isTerminated()) {
            }
            // The done toast and icon reset are scheduled 2 seconds after the pings are done.
            Timer timerDone = new Timer();
            TimerTask timerTaskDone = new TimerTask() {
              @Override
              public void run() {
                timerDone.cancel();
                // The done toast and icon reset are skipped when the fragment is no longer
                // attached.
                FragmentActivity activity = getActivity();
                if (activity == null) {
                  return;
                }
                activity.runOnUiThread(new Runnable() {
                  @Override
                  public void run() {
                    Toast.makeText(activity, "已完成批量测速", Toast.LENGTH_SHORT).show();
                    batchSpeedIcon.setImageDrawable(activity.getResources().getDrawable(R.drawable.batspeed));
                  }
                });
              }
            };
            timerDone.schedule(timerTaskDone, 2000);
          }
        };
        timer.schedule(timerTask, 1000);
      }
    });

    //跳转到MainActivity的第2页
    skillIcon.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Opens MainActivity with the extra "page" set to 2 and finishes the current activity.
        Intent helpIntent = new Intent(LineChooseFragment.this.getContext(),MainActivity.class);
        helpIntent.putExtra("page", 2);
        startActivity(helpIntent);
        LineChooseFragment.this.getActivity().finish();
      }
    });

    //客服提醒
    contactIcon.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Shows a fixed hint dialog with one button that only dismisses it.
        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(getContext());
        builder.setTitle("提示：");
        builder.setMessage("请参考帮助");
        builder.setNegativeButton("确定", (dialog, which) -> { });
        androidx.appcompat.app.AlertDialog dialog = builder.create();
        dialog.show();
      }
    });

    //启动刷新线路
    flushButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Without a network connection, only an error dialog appears and no refresh state changes.
        if (NetworkUtil.isNetworkAvailable()) { //检查网络能否访问
          progressBar.setVisibility(View.VISIBLE);
          progressBar.setMax(100);
          // The handler is created on the UI thread inside the click, so messages posted from
          // download callbacks and worker threads run on the UI thread. Each refresh click
          // replaces the handler.
          progressHandler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
              // Messages that arrive after the fragment detaches are consumed without touching any
              // views.
              if (getActivity() == null) {
                return true;
              }
              switch (msg.arg1) {
                // A failure from the download, the parse or the timeout fills the bar, shows a
                // toast, hides the bar, then breaks out to clear refreshing. The parse-error id in
                // arg2 is not read here.
                case 0:
                  progressBar.setProgress(100);
                  Toast.makeText(getContext(), "无法刷新线路,请稍后再次", Toast.LENGTH_SHORT).show();
                  progressBar.setVisibility(View.GONE);
                  break;
                // Progress returns early, so refreshing stays true and the watch keeps counting.
                case 1:
                  progressBar.setProgress(msg.arg2);
                  return true;
                // On a parse success the bar is filled and arg1 4 is scheduled 500 ms later; the
                // break clears refreshing, so the watch thread stops at its next check.
                case 3:
                  progressBar.setProgress(100);
                  Message finalStep = new Message();
                  finalStep.arg1 = 4;
                  progressHandler.sendMessageDelayed(finalStep, 500);
                  break;
                // The final step hides the bar and rebuilds every list from the freshly saved
                // store, which also resets the filters, the search and the sorting.
                case 4:
                  Toast.makeText(getContext(), "已经完成刷新线路", Toast.LENGTH_SHORT).show();
                  progressBar.setVisibility(View.GONE);
                  refreshLists();  //刷新成功，重新显示线路列表
                  return true;
                default:
                  return true;
              }
              refreshing = false; //停止超时监控
              return true;
            }
          });
          // The handler must exist before refreshing is set and before the watch and download
          // start, because both post to progressHandler.
          progressBar.setProgress(0);
          refreshing = true; // 启动监控
          startProgressWatch();
          AppController appController = (AppController) getActivity().getApplicationContext();
          // The refresh URL comes from a string resource, with its sys2_domainname placeholder
          // replaced by the domain AppController holds.
          downloadCsv(getString(R.string.url_flushlinelist).replace("sys2_domainname", appController.getSys2DomainName()), "vpngate.csv");
        } else {
          androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(getContext());
          builder.setTitle(getString(R.string.network_error));
          builder.setMessage(getString(R.string.network_error_message));
          builder.setNegativeButton(getString(R.string.ok), new DialogInterface.OnClickListener()
          {
            @Override
            public void onClick(DialogInterface dialog, int which) { dialog.cancel(); }
          });
          androidx.appcompat.app.AlertDialog dialog = builder.create();
          dialog.show();
        }
      }
    });
  }

  // 监控线路下载，超时后报告刷新失败
  private void startProgressWatch(){
    // Counts seconds on a background thread while refreshing is true. If the handler has not cleared
    // it after 15 seconds, it posts arg1 0 and stops.
    ExecutorService watchExecutor = Executors.newFixedThreadPool(2);
    watchExecutor.execute(new Runnable() {
      @Override
      public void run() {
        // waittime counts whole seconds and is checked after each sleep. If the handler clears
        // refreshing at 8.5 seconds, the loop exits at its next check without posting; otherwise,
        // on the 15th pass, it posts arg1 0 and clears refreshing itself.
        int waittime = 0;
        while (refreshing){
          waittime += 1;
          try {
            Thread.sleep(1000);
          } catch (InterruptedException e) {
            e.printStackTrace();
          }
          if (waittime>=15) { // 做个15秒的超时，避免长时间等待
            Message message = new Message();
            message.arg1 = 0;
            progressHandler.sendMessage(message);
            refreshing = false;
            break;
          }
        }
      }
    });
    // shutdown lets the single submitted watch task finish, after which the pool's thread ends.
    watchExecutor.shutdown();
  }

  // 弹出选项菜单，复制或ping
  @Override
  public boolean onContextItemSelected(MenuItem item){
    // Context-menu selections are offered to the activity's fragments, so only the fragment the
    // user can see acts on one.
    if (getUserVisibleHint()){
      final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
      View itemView = info.targetView;
      // The name is read from the row's text view, while the ip comes from the lines field at the
      // row's position, so the rows and lines are expected to share their order.
      TextView nameView = itemView.findViewById(R.id.lineHostName);
      String lineName = nameView.getText().toString();
      String ip = lines.get(info.position).getIp();
      // An empty line name skips both the ping and the copy.
      if (!TextUtils.isEmpty(lineName)) {
        switch (item.getItemId()) {
          case R.id.linelist_ping: //Ping
            pingSingleLine(ip, lineName);
            break;
          case R.id.linelist_copy: //复制选中的线路名
            ClipboardManager myClipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData myClip = ClipData.newPlainText("LineName", lineName);
            myClipboard.setPrimaryClip(myClip);
            Toast.makeText(getContext(), "已经复制了: " + lineName, Toast.LENGTH_SHORT).show();
            break;
          default:
            break;
        }
      }
    }
    // The superclass result is returned even when an action ran.
    return super.onContextItemSelected(item);
  }
}
