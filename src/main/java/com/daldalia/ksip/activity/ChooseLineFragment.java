/*
 * Lets the user browse VPN lines and add the checked ones to their own list. Area, province and
 * city spinners plus a hostname search narrow lineList, which is queried again from
 * BaseActivity.serverListManager and wrapped in a fresh MultiLineAdapter on each change. Each
 * filter or search change also resets the search text and the four sort toggles. The refresh icon
 * downloads a server CSV and parses it into the manager, and progressHandler messages report
 * progress while a watcher thread reports failure after about fifteen seconds. A long press copies
 * a line name or pings its host in a dialog, and the batch-speed icon hands off to
 * BatchSpeedClickListener.
 */
package com.daldalia.ksip.activity;

import android.app.Activity;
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
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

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
import com.daldalia.ksip.adapter.MultiLineAdapter;
import com.daldalia.ksip.adapter.ProvinceAdapter;
import com.daldalia.ksip.database.DatabaseHelper;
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

public class ChooseLineFragment extends Fragment {
    private Button batchAddButton;
    private CheckBox selectAllCheck;
    private TextView currentLineInfo;
    private ListView lineListView;
    private Spinner areaSpinner;
    /**
     * Rows currently shown. Each filter, search or hostname-sort query replaces the whole list,
     * while the speed, rate and collect toggles sort it in place. The context menu reads it by
     * position, and a batch speed run captures the list as it is when the run starts.
     */
    List<VpnLine> lineList;
    List<VpnLine> areaList;
    private AreaAdapter areaAdapter;
    /**
     * Rebuilt each time lineList is replaced, so row positions match lineList. UpdateSpeedRunnable
     * reaches it to redraw rows after a ping result.
     */
    MultiLineAdapter lineAdapter;
    private Spinner provinceSpinner;
    private Spinner citySpinner;
    /**
     * Index 0 always holds a prompt row, so spinner position 0 means no province filter.
     */
    List<VpnLine> provinceList;
    private ProvinceAdapter provinceAdapter;
    /**
     * Holds only the prompt row until a province is chosen; position 0 means no city filter.
     */
    List<VpnLine> cityList;
    private CityAdapter cityAdapter;
    private EditText findEdit;
    private ImageView findImg;

    /**
     * Area and line names are read back from AppController before most queries, so they follow
     * what the controller holds.
     */
    String selectedArea;
    String selectedLine;
    /**
     * An empty string means no province filter; every query below branches on TextUtils.isEmpty of
     * this field.
     */
    String selectedProvince;
    /**
     * An empty string means no city filter. It is only set while a province is also chosen,
     * because the city list is filled only from a province.
     */
    String selectedCity;
    /**
     * The trimmed text of the last search; the hostname-sort handler uses it to keep the search
     * applied while sorting.
     */
    String findText;

    ImageView displayLineImg;
    ImageView displaySpeedImg;
    ImageView displayRateImg;
    ImageView displayCollectImg;
    ImageView dropdownImg;
    /**
     * BatchSpeedClickListener and BatchDoneRunnable swap this icon between its busy and idle
     * drawables.
     */
    ImageView batchSpeedImg;
    ImageView chooseSkillImg;
    ImageView contactCsImg;
    ImageView flushLineImg;
    private NumberProgressBar batchProgressBar;
    /**
     * Download progress as a percentage from 0 to 100, sent to the handler as arg2 of a type-1
     * message.
     */
    private int progressValue = 0;
    /**
     * Set when a refresh starts. The handler clears it on message types 0 and 3, and the watcher
     * clears it on timeout. The watcher loop runs only while it is true.
     */
    private boolean flushing = false;
    /**
     * Created anew on each refresh click. downloadCsv, parseCsvFile and the watcher all post to
     * it, so it has to exist before any of them runs.
     */
    private Handler progressHandler;

    /**
     * Each sort flag picks which icon shows and what the next tap on that icon does. Every filter
     * and search change resets all four flags to false along with their icons.
     */
    boolean hostnameSortOn = false;
    boolean rateSortOn = false;
    boolean speedSortOn = false;
    boolean collectSortOn = false;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates the layout without attaching it; the fragment framework attaches the returned
        // view.
        View view = inflater.inflate(R.layout.chooselinemany, container, false);

        this.batchAddButton = view.findViewById(R.id.cmbatadd);
        this.selectAllCheck = view.findViewById(R.id.lmdisplayselectimg);
        this.currentLineInfo = view.findViewById(R.id.lmcurrenlineinfo);
        this.areaSpinner = view.findViewById(R.id.lmarealist);
        this.lineListView = view.findViewById(R.id.lmlinelist);
        this.provinceSpinner = view.findViewById(R.id.lmprovincespinner);
        this.citySpinner = view.findViewById(R.id.lmcityspinner);
        this.findEdit = view.findViewById(R.id.lmfindedit);
        this.findImg = view.findViewById(R.id.lmfindimg);

        this.displayLineImg = view.findViewById(R.id.lmdisplaylineimg);
        this.displaySpeedImg = view.findViewById(R.id.lmdisplayspeedimg);
        this.displayRateImg = view.findViewById(R.id.lmdisplayrateimg);
        this.displayCollectImg = view.findViewById(R.id.lmdisplaycollectimg);
        this.dropdownImg = view.findViewById(R.id.lmdisplaydropdown);
        this.batchSpeedImg = view.findViewById(R.id.lmbatspeed) ;
        this.chooseSkillImg = view.findViewById(R.id.lmchooseskill) ;
        this.contactCsImg = view.findViewById(R.id.lmcontactcs) ;
        this.flushLineImg = view.findViewById(R.id.lmflushline) ;
        this.batchProgressBar = view.findViewById(R.id.number_progress_bar_many) ;

        // initSpinners reads the views bound above, so it must run after them. setupListeners then
        // attaches the handlers.
        initSpinners();

        setupListeners();

        return view;
    }

    /**
     * Downloads the server CSV into the app cache directory under csvname and parses it on
     * completion. It sends the user id and a short derived check string as query parameters.
     */
    private void downloadCsv(String path,String csvname)  {
        AppController controller = (AppController) getActivity().getApplicationContext();
        String userid = controller.getUsername();

        // secstr is built from two MD5 passes. The first takes hex characters 6 to 11 of the user
        // id's digest, that six-character string is hashed again, and characters 8 to 13 of the
        // second digest become a six-character value.
        String md5hex = this.md5(userid);
        String md5Part = md5hex.substring(6, 12);
        String secstr = this.md5(md5Part).substring(8, 14);

        // This dedicated client has 10-second connect, read and write timeouts and no automatic
        // retry on connection failure.
        okhttp3.OkHttpClient.Builder  clientBuilder = new okhttp3.OkHttpClient().newBuilder();
        clientBuilder.connectTimeout(10, TimeUnit.SECONDS);
        clientBuilder.readTimeout(10, TimeUnit.SECONDS);
        clientBuilder.writeTimeout(10, TimeUnit.SECONDS);
        clientBuilder.retryOnConnectionFailure(false);
        okhttp3.OkHttpClient okHttpClient = clientBuilder.build();

        // Saves to getCacheDir()/csvname, the same directory parseCsvFile reads from.
        ANRequest.DownloadBuilder downloadBuilder = AndroidNetworking.download(path, getContext().getCacheDir().getPath(), csvname);
        downloadBuilder.setTag("downloadCSV");
        downloadBuilder.addQueryParameter("UserID", userid);
        downloadBuilder.addQueryParameter("secstr", secstr);
        downloadBuilder.setPriority(Priority.MEDIUM);
        downloadBuilder.setOkHttpClient(okHttpClient);

        ANRequest task = downloadBuilder.build();
        task.setDownloadProgressListener(new DownloadProgressListener() {
            @Override
            public void onProgress(long bytesDownloaded, long totalBytes) {
                // fall back to an assumed size when the total is unknown
                if (totalBytes <= 0) {
                    // For example, 600000 bytes received against the assumed 1200000 gives
                    // 600000*100/1200000 = 50 percent.
                    totalBytes = 1200000;
                }
                // Multiplies before dividing, with a long literal, so that integer division does
                // not round small fractions down to 0.
                progressValue = (int) (bytesDownloaded * 100L / totalBytes);
                Message msg = new Message();
                // arg1 1 tells the handler to update the bar; the handler returns early on it, so
                // flushing stays true.
                msg.arg1 = 1;
                msg.arg2 = progressValue;
                progressHandler.sendMessage(msg);
            }
        });
        task.startDownload(new DownloadListener() {
            @Override
            public void onDownloadComplete() {
                // Reads the fixed name "vpngate.csv", which matches the name the refresh click
                // passes as csvname. If no completion arrives, the watcher started by that click
                // reports failure after about fifteen seconds.
                parseCsvFile("vpngate.csv");
            }

        });
    }

    /**
     * Returns the lowercase hex MD5 of the string's bytes in the platform default charset, or ""
     * for null or empty input.
     */
    public static String md5(String string) {
        if (TextUtils.isEmpty(string)) {
            return "";
        }
        MessageDigest md5 = null;
        try {
            md5 = MessageDigest.getInstance("MD5");
            byte[] bytes = md5.digest(string.getBytes());
            String result = "";
            for (byte b : bytes) {
                // Masking with 0xff stops sign extension: byte -1 becomes 255 and gives "ff"
                // rather than "ffffffff".
                String temp = Integer.toHexString(b & 0xff);
                // Pads single-digit values, so 0x0a becomes "0a". Sixteen digest bytes therefore
                // give exactly 32 characters.
                if (temp.length() == 1) {
                    temp = "0" + temp;
                }
                result += temp;
            }
            return result;
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        // Reached only when the MD5 algorithm is unavailable.
        return "";
    }

    /**
     * Splits the downloaded CSV into config and server lines, replaces the stored servers with
     * them, then signals the handler to finish.
     */
    private void parseCsvFile(String csvfile) {
        BufferedReader br = null;
        try {
            br = new BufferedReader(new FileReader(AppController.getInstance().getCacheDir().getPath()+"/"+csvfile));
        } catch (IOException ioe) {
            ioe.printStackTrace();
            Message msg = new Message();
            msg.arg1 = 0;
            msg.arg2 = R.string.csv_file_error;
            progressHandler.sendMessage(msg);
        }
        if (br != null) {
            try {
                List<String> configLines = new ArrayList<String>();
                List<String> serverLines = new ArrayList<String>();
                String line;
                int lineno = 0;
                while ((line = br.readLine()) != null) {
                    // The first two lines (lineno 0 and 1) are skipped. For example, a file with
                    // two header lines and then a line starting "startconfig" stores that third
                    // line as a config.
                    if (lineno >= 2) {
                        if (line.startsWith("startconfig")) {
                            configLines.add(line);
                        } else {
                            serverLines.add(line);
                        }
                    }
                    lineno++;
                }
                // Clearing comes first, so the saved servers replace the old ones rather than
                // adding to them.
                BaseActivity.serverListManager.clearServers();
                BaseActivity.serverListManager.saveServers(serverLines);
                BaseActivity.serverListManager.saveConfigs(configLines);
                // updateSpinner
                Message msg = new Message();
                // arg1 3 moves the bar to 100 and, through the handler, leads to a type-4 message
                // that rebuilds the spinners from the new data.
                msg.arg1 = 3;
                progressHandler.sendMessageDelayed(msg,200);
            } catch (Exception e) {
                e.printStackTrace();
                Message msg = new Message();
                msg.arg1 = 0;
                msg.arg2 = R.string.csv_file_error_parsing;
                progressHandler.sendMessage(msg);
            } finally {
                try { br.close(); } catch (IOException ignored) { }
            }
        }
    }

    /**
     * Rebuilds every spinner and the line list from serverListManager, restores the saved area and
     * line from AppController, and clears the search and sort state. The refresh flow calls it
     * again after new data is saved.
     */
    private void initSpinners(){
        AppController controller = (AppController) getActivity().getApplicationContext();

        selectedArea = controller.getSelectedAreaName();
        selectedLine = controller.getSelectedLineName();

        areaList = BaseActivity.serverListManager.getAreas();
        areaAdapter = new AreaAdapter(getContext(), areaList);
        areaSpinner.setAdapter(areaAdapter);
        // 根据保存的区域更新区域选择
        if (!TextUtils.isEmpty(selectedArea)){
            for (int i = 0; i < areaList.size(); i++) {
                String areaitem = areaList.get(i).getArea();
                if (selectedArea.equals(areaitem)) {
                    areaAdapter.setSelectedPosition(i);
                    areaSpinner.setSelection(i);
                    break;
                }
            }
        } else {
            // With no saved area, the first area is chosen and written back to the controller so
            // later handlers read it.
            VpnLine vpnLine = areaAdapter.getItem(0);
            selectedArea = vpnLine.getArea();
            controller.setSelectedAreaName(selectedArea);
            areaAdapter.setSelectedPosition(0);
        }

        // Lines are always loaded for selectedArea, which is either the saved area or the first
        // one chosen above.
        lineList = BaseActivity.serverListManager.findByCountry(selectedArea);
        lineAdapter = new MultiLineAdapter(getContext(),lineList);
        lineListView.setAdapter(lineAdapter);
        // 根据保存的线路名更新线路选择
        if (!TextUtils.isEmpty(selectedLine)){
            for (int i = 0; i < lineList.size(); i++) {
                String lineitem = lineList.get(i).getLineName();
                if (selectedLine.equals(lineitem)) {
                    lineAdapter.refresh(i);
                    // Scrolls so the match sits about five rows below the top. For example, a
                    // match at index 12 puts row 7 at the top.
                    lineListView.setSelection(i-5);
                    // 更新当前
                    String provname = lineList.get(i).getName();
                    String lname = lineList.get(i).getLineName();
                    currentLineInfo.setText("上次选择: " + " " + provname + " > " +lname);
                    break;
                }
            }
        } else {
            // 否则,默认指向第一个
            if (lineList.size() > 0){
                VpnLine vpnLine = lineAdapter.getItem(0);
                selectedLine = vpnLine.getLineName();
                controller.setSelectedLineName(selectedLine);
                lineAdapter.refresh(0);
            }
        }

        provinceList = BaseActivity.serverListManager.listProvincesByCountry(selectedArea);
        // A prompt row whose province and city fields hold the prompt texts. Its numeric fields
        // are placeholders that no handler reads, because position 0 is handled as "no filter"
        // before any row is looked up.
        VpnLine provincePrompt = new VpnLine("","",0,1,"","","","请选择省份","请选择城市","","","","","","","","","","","","","",0,"",1,"",0.1, 0.2, 0,0,1,"",2,"");
        provinceList.add(0,provincePrompt);
        provinceAdapter = new ProvinceAdapter(getContext(), provinceList);
        provinceSpinner.setAdapter(provinceAdapter);
        // The province spinner starts on the prompt, so no province filter applies.
        selectedProvince = "";

        // The city list holds only the prompt until a province is selected.
        cityList = new ArrayList<VpnLine>();
        VpnLine cityPrompt = new VpnLine("","",0,1,"","","","请选择省份","请选择城市","","","","","","","","","","","","","",0,"",1,"",0.1, 0.2, 0,0,1,"",2,"");
        cityList.add(0,cityPrompt);
        cityAdapter = new CityAdapter(getContext(), cityList);
        citySpinner.setAdapter(cityAdapter);
        selectedCity = "";

        // Search and all four sort toggles start cleared to match the unfiltered, unsorted list
        // just loaded.
        findEdit.setText("");
        findText = "";

        hostnameSortOn = false;
        displayLineImg.setImageResource(R.drawable.displayline);
        speedSortOn = false;
        displaySpeedImg.setImageResource(R.drawable.displayspeed);
        rateSortOn = false;
        displayRateImg.setImageResource(R.drawable.displayrate);
        collectSortOn = false;
        displayCollectImg.setImageResource(R.drawable.displaycollet);
    }

    /**
     * Attaches every handler. The filter handlers share one pattern: reset the search and sort
     * state, re-read the area and line from AppController, query serverListManager, and rebuild
     * lineAdapter.
     */
    private void setupListeners(){
        // 区域变动监听器
        areaSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Reads the area name from the adapter row at the chosen position.
                String areaname = areaAdapter.getItem(position).getArea();
                areaAdapter.setSelectedPosition(position);
                // 更新线路
                findEdit.setText("");
                findText = "";
                hostnameSortOn = false;
                displayLineImg.setImageResource(R.drawable.displayline);
                speedSortOn = false;
                displaySpeedImg.setImageResource(R.drawable.displayspeed);
                rateSortOn = false;
                displayRateImg.setImageResource(R.drawable.displayrate);
                collectSortOn = false;
                displayCollectImg.setImageResource(R.drawable.displaycollet);

                AppController application = (AppController) getActivity().getApplicationContext();
                // save selected area
                SharedPreferences mySharePreferences = PreferenceManager.getDefaultSharedPreferences(getContext());
                SharedPreferences.Editor editor = mySharePreferences.edit();
                editor.putString("selectareaname", areaname);
                editor.apply();
                application.setSelectedAreaName(areaname);
                // update linelist
                lineList = BaseActivity.serverListManager.findByCountry(areaname);
                lineAdapter = new MultiLineAdapter(getContext(), lineList);
                lineListView.setAdapter(lineAdapter);
                provinceList = BaseActivity.serverListManager.listProvincesByCountry(areaname);
                VpnLine provincePrompt = new VpnLine("","",0,1,"","","","请选择省份","请选择城市","","","","","","","","","","","","","",0,"",1,"",0.1, 0.2, 0,0,1,"",2,"");
                provinceList.add(0,provincePrompt);
                provinceAdapter = new ProvinceAdapter(getContext(), provinceList);
                provinceSpinner.setAdapter(provinceAdapter);
                selectedProvince = "";
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        dropdownImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the area spinner's drop-down as if the spinner itself had been tapped.
                areaSpinner.performClick();
            }
        });


        lineListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position starts from 0
                lineAdapter.refresh(position);
                int isChecked = lineAdapter.getItem(position).getChecked();
                if (isChecked == 1) {
                    lineAdapter.getItem(position).setChecked(0);
                } else {
                    lineAdapter.getItem(position).setChecked(1);
                }
                // Redraws the list so the new checked state shows.
                lineAdapter.notifyDataSetChanged();
            }
        });

        batchAddButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Builds one CSV record per checked row of the current lineList.
                List<String> service = new ArrayList<String>();
                for (int i = 0; i < lineList.size(); i++) {
                    if (lineList.get(i).getChecked() == 1) {
                        StringBuilder sb = new StringBuilder();
                        // Fifteen fields are joined with commas in this fixed order and ended by a
                        // newline.
                        sb.append(lineList.get(i).getName()).append(",")
                                .append(lineList.get(i).getArea()).append(",")
                                .append(lineList.get(i).getSortnum()).append(",")
                                .append(lineList.get(i).getProvince()).append(",")
                                .append(lineList.get(i).getCity()).append(",")
                                .append(lineList.get(i).getLineName()).append(",")
                                .append(lineList.get(i).getNasnum()).append(",")
                                .append(lineList.get(i).getHost()).append(",")
                                .append(lineList.get(i).getPort()).append(",")
                                .append(lineList.get(i).getLoad()).append(",")
                                .append(lineList.get(i).getMode()).append(",")
                                .append(lineList.get(i).getKeyword()).append(",")
                                .append(lineList.get(i).getServerType()).append(",")
                                .append(lineList.get(i).getLoginMode()).append(",")
                                .append(lineList.get(i).getLogoUrl()).append("\n");
                        service.add(sb.toString());
                    }
                }
                // The shared manager is replaced with a new DatabaseHelper before saving.
                BaseActivity.serverListManager = new DatabaseHelper(view.getContext());
                // With nothing checked, the user is asked to select lines and the screen stays
                // open.
                if (service.size() == 0) {
                    Toast.makeText(getContext(), "请先选中线路", Toast.LENGTH_SHORT).show();
                } else {
                    BaseActivity.serverListManager.saveMyLines(service);
                    Toast.makeText(getContext(), "已经成功添加", Toast.LENGTH_SHORT).show();
                    // After a successful save the host activity closes.
                    getActivity().finish();
                }
            }

        });

        lineListView.setOnCreateContextMenuListener(new  View.OnCreateContextMenuListener(){

            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                // Items from this menu are handled in onContextItemSelected.
                getActivity().getMenuInflater().inflate(R.menu.menu_linelist, menu);
            }

        });

        // 省份变动监听器
        provinceSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Changing province resets search and sorting, then rebuilds the line list and the
                // city spinner.
                provinceAdapter.setSelectedPosition(position);
                findEdit.setText("");
                findText = "";
                hostnameSortOn = false;
                displayLineImg.setImageResource(R.drawable.displayline);
                speedSortOn = false;
                displaySpeedImg.setImageResource(R.drawable.displayspeed);
                rateSortOn = false;
                displayRateImg.setImageResource(R.drawable.displayrate);
                collectSortOn = false;
                displayCollectImg.setImageResource(R.drawable.displaycollet);

                AppController application = (AppController) getActivity().getApplicationContext();
                // Area and line are re-read from the controller rather than trusted from the
                // fields.
                selectedArea = application.getSelectedAreaName();
                selectedLine = application.getSelectedLineName();

                // Position 0 is the prompt row, meaning no province filter.
                if (position == 0) {
                    // 省选择不限,只需更新线路表
                    lineList = BaseActivity.serverListManager.findByCountry(selectedArea);
                    lineAdapter = new MultiLineAdapter(getContext(), lineList);
                    lineListView.setAdapter(lineAdapter);
                    selectedProvince="";
                    if (!TextUtils.isEmpty(selectedLine)){
                        for (int i = 0; i < lineList.size(); i++) {
                            String lineitem = lineList.get(i).getLineName();
                            if (selectedLine.equals(lineitem)) {
                                lineAdapter.refresh(i);
                                // Scrolls the match to about five rows below the top, as in
                                // initSpinners.
                                lineListView.setSelection(i-5);
                                break;
                            }
                        }
                    } else if (lineList.size() > 0) {
                        // 否则,默认指向第一个
                        VpnLine vpnLine = lineAdapter.getItem(0);
                        // Only the field changes here; unlike initSpinners, the controller keeps
                        // its saved line name.
                        selectedLine = vpnLine.getLineName();
                        lineAdapter.refresh(0);
                    }
                    // With no province chosen, the city list shrinks back to the prompt alone.
                    cityList = new ArrayList<VpnLine>();
                    VpnLine cityPrompt = new VpnLine("","",0,1,"","","","请选择省份","请选择城市","","","","","","","","","","","","","",0,"",1,"",0.1, 0.2, 0,0,1,"",2,"");
                    cityList.add(0,cityPrompt);
                    cityAdapter = new CityAdapter(getContext(), cityList);
                } else {
                    // 否则更新城市表和线路表
                    // 更新显示线路显示,列出该省份的
                    VpnLine vpnLine = provinceAdapter.getItem(position);
                    selectedProvince = vpnLine.getProvince();

                    lineList = BaseActivity.serverListManager.findByCountryAndProvince(selectedArea, selectedProvince);
                    lineAdapter = new MultiLineAdapter(getContext(), lineList);
                    lineListView.setAdapter(lineAdapter);
                    if (!TextUtils.isEmpty(selectedLine)){
                        for (int i = 0; i < lineList.size(); i++) {
                            String lineitem = lineList.get(i).getLineName();
                            if (selectedLine.equals(lineitem)) {
                                lineAdapter.refresh(i);
                                lineListView.setSelection(i-5);
                                break;
                            }
                        }
                    } else if (lineList.size() > 0) {
                        // 否则,默认指向第一个
                        VpnLine vpnLine2 = lineAdapter.getItem(0);
                        selectedLine = vpnLine2.getLineName();
                        lineAdapter.refresh(0);
                    }

                    // 获取城市列表
                    cityList = BaseActivity.serverListManager.listCitiesByCountryProvince(selectedArea, selectedProvince);
                    VpnLine cityPrompt = new VpnLine("","",0,1,"","","","请选择省份","请选择城市","","","","","","","","","","","","","",0,"",1,"",0.1, 0.2, 0,0,1,"",2,"");
                    cityList.add(0,cityPrompt);
                    cityAdapter = new CityAdapter(getContext(), cityList);
                }
                // Runs for both branches, so the city spinner always shows the list built above,
                // with no city selected.
                citySpinner.setAdapter(cityAdapter);
                selectedCity = "";
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // 城市改变监听器
        citySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Changing city resets search and sorting, then reloads the lines for the
                // narrowest filter that is set.
                cityAdapter.setSelectedPosition(position);
                findEdit.setText("");
                findText = "";
                hostnameSortOn = false;
                displayLineImg.setImageResource(R.drawable.displayline);
                speedSortOn = false;
                displaySpeedImg.setImageResource(R.drawable.displayspeed);
                rateSortOn = false;
                displayRateImg.setImageResource(R.drawable.displayrate);
                collectSortOn = false;
                displayCollectImg.setImageResource(R.drawable.displaycollet);

                AppController application = (AppController) getActivity().getApplicationContext();
                selectedArea = application.getSelectedAreaName();
                selectedLine = application.getSelectedLineName();

                // Position 0 is the city prompt, so the list falls back to the province filter, or
                // to the area alone when no province is set.
                if (position == 0) {
                    // 城市选择不限,只需更新线路表
                    selectedCity = "";
                    if (TextUtils.isEmpty(selectedProvince)) {
                        lineList = BaseActivity.serverListManager.findByCountry(selectedArea);
                        lineAdapter = new MultiLineAdapter(getContext(), lineList);
                        lineListView.setAdapter(lineAdapter);

                        if (!TextUtils.isEmpty(selectedLine)){
                            for (int i = 0; i < lineList.size(); i++) {
                                String lineitem = lineList.get(i).getLineName();
                                if (selectedLine.equals(lineitem)) {
                                    lineAdapter.refresh(i);
                                    lineListView.setSelection(i-5);
                                    break;
                                }
                            }
                        } else if (lineList.size() > 0) {
                            // 否则,默认指向第一个
                            selectedLine = lineAdapter.getItem(0).getLineName();
                            lineAdapter.refresh(0);
                        }
                    } else {
                        lineList = BaseActivity.serverListManager.findByCountryAndProvince(selectedArea, selectedProvince);
                        lineAdapter = new MultiLineAdapter(getContext(), lineList);
                        lineListView.setAdapter(lineAdapter);

                        if (!TextUtils.isEmpty(selectedLine)){
                            for (int i = 0; i < lineList.size(); i++) {
                                String lineitem = lineList.get(i).getLineName();
                                if (selectedLine.equals(lineitem)) {
                                    lineAdapter.refresh(i);
                                    lineListView.setSelection(i-5);
                                    break;
                                }
                            }
                        } else if (lineList.size() > 0) {
                            selectedLine = lineAdapter.getItem(0).getLineName();
                            lineAdapter.refresh(0);
                        }
                    }
                } else {
                    // A real city was picked. It narrows the list by area, province and city
                    // together.
                    VpnLine vpnLine = cityAdapter.getItem(position);
                    selectedCity = vpnLine.getCity();
                    // 否则更新线路表
                    // 更新显示线路显示,列出该城市的
                    lineList = BaseActivity.serverListManager.findByCountryProvinceCity(selectedArea, selectedProvince, selectedCity);
                    lineAdapter = new MultiLineAdapter(getContext(), lineList);
                    lineListView.setAdapter(lineAdapter);

                    if (!TextUtils.isEmpty(selectedLine)){
                        for (int i = 0; i < lineList.size(); i++) {
                            String lineitem = lineList.get(i).getLineName();
                            if (selectedLine.equals(lineitem)) {
                                lineAdapter.refresh(i);
                                lineListView.setSelection(i-5);
                                break;
                            }
                        }
                    } else if (lineList.size() > 0) {
                        // 否则,默认指向第一个
                        selectedLine = lineAdapter.getItem(0).getLineName();
                        lineAdapter.refresh(0);
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // 查找输入监听
        findEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The keyboard's search key runs the same code as tapping the search icon.
                // Returning false leaves the key event to default handling.
                switch(actionId){
                    case EditorInfo.IME_ACTION_SEARCH:
                        findImg.callOnClick();
                        break;
                }
                return false;
            }
        });

        findImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A new search clears all sort toggles, because the list is queried again
                // unsorted.
                hostnameSortOn = false;
                displayLineImg.setImageResource(R.drawable.displayline);
                speedSortOn = false;
                displaySpeedImg.setImageResource(R.drawable.displayspeed);
                rateSortOn = false;
                displayRateImg.setImageResource(R.drawable.displayrate);
                collectSortOn = false;
                displayCollectImg.setImageResource(R.drawable.displaycollet);

                AppController application = (AppController) getActivity().getApplicationContext();
                selectedArea = application.getSelectedAreaName();
                selectedLine = application.getSelectedLineName();

                // Leading and trailing spaces are dropped; a blank entry becomes "" and takes the
                // branch that shows the plain list again.
                findText = findEdit.getText().toString().trim();
                if (!TextUtils.isEmpty(findText)) {
                    // The hostname search runs at the narrowest filter set: area only, area and
                    // province, or area, province and city.
                    if (TextUtils.isEmpty(selectedProvince)) {
                        lineList = BaseActivity.serverListManager.findByCountryAndHostName(selectedArea, findText);
                        lineAdapter = new MultiLineAdapter(getContext(), lineList);
                        lineListView.setAdapter(lineAdapter);
                        if (!TextUtils.isEmpty(selectedLine)){
                            for (int i = 0; i < lineList.size(); i++) {
                                String lineitem = lineList.get(i).getLineName();
                                if (selectedLine.equals(lineitem)) {
                                    lineAdapter.refresh(i);
                                    lineListView.setSelection(i-5);
                                    break;
                                }
                            }
                        } else if (lineList.size() > 0) {
                            selectedLine = lineAdapter.getItem(0).getLineName();
                            lineAdapter.refresh(0);
                        }
                    } else {
                        if (TextUtils.isEmpty(selectedCity)) {
                            lineList = BaseActivity.serverListManager.findByCountryProvinceAndHostName(selectedArea, selectedProvince, findText);
                            lineAdapter = new MultiLineAdapter(getContext(), lineList);
                            lineListView.setAdapter(lineAdapter);
                            if (!TextUtils.isEmpty(selectedLine)){
                                for (int i = 0; i < lineList.size(); i++) {
                                    String lineitem = lineList.get(i).getLineName();
                                    if (selectedLine.equals(lineitem)) {
                                        lineAdapter.refresh(i);
                                        lineListView.setSelection(i-5);
                                        break;
                                    }
                                }
                            } else if (lineList.size() > 0) {
                                selectedLine = lineAdapter.getItem(0).getLineName();
                                lineAdapter.refresh(0);
                            }
                        } else {
                            lineList = BaseActivity.serverListManager.findByCountryProvinceCityHostName(selectedArea, selectedProvince, selectedCity, findText);
                            lineAdapter = new MultiLineAdapter(getContext(), lineList);
                            lineListView.setAdapter(lineAdapter);
                            if (!TextUtils.isEmpty(selectedLine)){
                                for (int i = 0; i < lineList.size(); i++) {
                                    String lineitem = lineList.get(i).getLineName();
                                    if (selectedLine.equals(lineitem)) {
                                        lineAdapter.refresh(i);
                                        lineListView.setSelection(i-5);
                                        break;
                                    }
                                }
                            } else if (lineList.size() > 0) {
                                selectedLine = lineAdapter.getItem(0).getLineName();
                                lineAdapter.refresh(0);
                            }
                        }
                    }
                } else {
                    // With an empty search, the plain filtered list is shown again. With no
                    // province, the hostname query still runs, with empty text.
                    if (TextUtils.isEmpty(selectedProvince)) {
                        lineList = BaseActivity.serverListManager.findByCountryAndHostName(selectedArea, findText);
                        lineAdapter = new MultiLineAdapter(getContext(), lineList);
                        lineListView.setAdapter(lineAdapter);
                        if (!TextUtils.isEmpty(selectedLine)){
                            for (int i = 0; i < lineList.size(); i++) {
                                String lineitem = lineList.get(i).getLineName();
                                if (selectedLine.equals(lineitem)) {
                                    lineAdapter.refresh(i);
                                    lineListView.setSelection(i-5);
                                    break;
                                }
                            }
                        } else if (lineList.size() > 0) {
                            selectedLine = lineAdapter.getItem(0).getLineName();
                            lineAdapter.refresh(0);
                        }
                    } else {
                        if (TextUtils.isEmpty(selectedCity)) {
                            lineList = BaseActivity.serverListManager.findByCountryAndProvince(selectedArea, selectedProvince);
                            lineAdapter = new MultiLineAdapter(getContext(), lineList);
                            lineListView.setAdapter(lineAdapter);
                            if (!TextUtils.isEmpty(selectedLine)){
                                for (int i = 0; i < lineList.size(); i++) {
                                    String lineitem = lineList.get(i).getLineName();
                                    if (selectedLine.equals(lineitem)) {
                                        lineAdapter.refresh(i);
                                        lineListView.setSelection(i-5);
                                        break;
                                    }
                                }
                            } else if (lineList.size() > 0) {
                                selectedLine = lineAdapter.getItem(0).getLineName();
                                lineAdapter.refresh(0);
                            }
                        } else {
                            lineList = BaseActivity.serverListManager.findByCountryProvinceCity(selectedArea, selectedProvince, selectedCity);
                            lineAdapter = new MultiLineAdapter(getContext(), lineList);
                            lineListView.setAdapter(lineAdapter);
                            if (!TextUtils.isEmpty(selectedLine)){
                                for (int i = 0; i < lineList.size(); i++) {
                                    String lineitem = lineList.get(i).getLineName();
                                    if (selectedLine.equals(lineitem)) {
                                        lineAdapter.refresh(i);
                                        lineListView.setSelection(i-5);
                                        break;
                                    }
                                }
                            } else if (lineList.size() > 0) {
                                selectedLine = lineAdapter.getItem(0).getLineName();
                                lineAdapter.refresh(0);
                            }
                        }
                    }
                }

            }
        });

        // Sets the checked flag on every row of the current list to match the box. It does not
        // change which rows are shown.
        selectAllCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if (isChecked) {
                    for (int i = 0; i < lineList.size(); i++) {
                        lineAdapter.getItem(i).setChecked(1);
                        lineAdapter.notifyDataSetChanged();
                    }
                } else {
                    for (int i = 0; i < lineList.size(); i++) {
                        lineAdapter.getItem(i).setChecked(0);
                        lineAdapter.notifyDataSetChanged();
                    }
                }
            }
        });

        // Toggles the hostname sort direction and re-queries with the "hostname" column. The
        // current province, city and search text stay applied.
        displayLineImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Area and line are re-read from the controller before the sorted query.
                AppController application = (AppController) getActivity().getApplicationContext();
                selectedArea = application.getSelectedAreaName();
                selectedLine = application.getSelectedLineName();

                if (!hostnameSortOn) {
                    hostnameSortOn = true;
                    displayLineImg.setImageResource(R.drawable.displayline2);
                } else {
                    hostnameSortOn = false;
                    displayLineImg.setImageResource(R.drawable.displayline);
                }

                // Picks one of six queries from whether a province, a city and a search text are
                // set.
                if (TextUtils.isEmpty(selectedProvince)) {
                    if (!TextUtils.isEmpty(findText)){
                        lineList = BaseActivity.serverListManager.listByCountryHostNameSorted(selectedArea, "hostname", hostnameSortOn, findText);
                        lineAdapter = new MultiLineAdapter(getContext(), lineList);
                        lineListView.setAdapter(lineAdapter);
                        if (!TextUtils.isEmpty(selectedLine)){
                            for (int i = 0; i < lineList.size(); i++) {
                                String lineitem = lineList.get(i).getLineName();
                                if (selectedLine.equals(lineitem)) {
                                    // Unlike the filter handlers, sorting highlights the saved
                                    // line without scrolling to it.
                                    lineAdapter.refresh(i);
                                    break;
                                }
                            }
                        } else if (lineList.size() > 0) {
                            selectedLine = lineAdapter.getItem(0).getLineName();
                            lineAdapter.refresh(0);
                        }
                    } else {
                        lineList = BaseActivity.serverListManager.listByCountrySorted(selectedArea, "hostname", hostnameSortOn);
                        lineAdapter = new MultiLineAdapter(getContext(), lineList);
                        lineListView.setAdapter(lineAdapter);
                        if (!TextUtils.isEmpty(selectedLine)){
                            for (int i = 0; i < lineList.size(); i++) {
                                String lineitem = lineList.get(i).getLineName();
                                if (selectedLine.equals(lineitem)) {
                                    lineAdapter.refresh(i);
                                    break;
                                }
                            }
                        } else if (lineList.size() > 0) {
                            selectedLine = lineAdapter.getItem(0).getLineName();
                            lineAdapter.refresh(0);
                        }
                    }
                } else {
                    if (TextUtils.isEmpty(selectedCity)) {
                        if (!TextUtils.isEmpty(findText)) {
                            lineList = BaseActivity.serverListManager.listByCountryProvinceHostNameSorted(selectedArea, selectedProvince, "hostname", hostnameSortOn, findText);
                            lineAdapter = new MultiLineAdapter(getContext(), lineList);
                            lineListView.setAdapter(lineAdapter);
                            if (!TextUtils.isEmpty(selectedLine)){
                                for (int i = 0; i < lineList.size(); i++) {
                                    String lineitem = lineList.get(i).getLineName();
                                    if (selectedLine.equals(lineitem)) {
                                        lineAdapter.refresh(i);
                                        break;
                                    }
                                }
                            } else if (lineList.size() > 0) {
                                selectedLine = lineAdapter.getItem(0).getLineName();
                                lineAdapter.refresh(0);
                            }
                        } else {
                            lineList = BaseActivity.serverListManager.listByCountryProvinceSorted(selectedArea, selectedProvince, "hostname", hostnameSortOn);
                            lineAdapter = new MultiLineAdapter(getContext(), lineList);
                            lineListView.setAdapter(lineAdapter);
                            if (!TextUtils.isEmpty(selectedLine)) {
                                for (int i = 0; i < lineList.size(); i++) {
                                    String lineitem = lineList.get(i).getLineName();
                                    if (selectedLine.equals(lineitem)) {
                                        lineAdapter.refresh(i);
                                        break;
                                    }
                                }
                            } else if (lineList.size() > 0) {
                                selectedLine = lineAdapter.getItem(0).getLineName();
                                lineAdapter.refresh(0);
                            }
                        }
                    } else {
                        if (!TextUtils.isEmpty(findText)){
                            lineList = BaseActivity.serverListManager.listByCountryProvinceCityHostNameSorted(selectedArea, selectedProvince, selectedCity, "hostname", hostnameSortOn, findText);
                            lineAdapter = new MultiLineAdapter(getContext(), lineList);
                            lineListView.setAdapter(lineAdapter);
                            if (!TextUtils.isEmpty(selectedLine)){
                                for (int i = 0; i < lineList.size(); i++) {
                                    String lineitem = lineList.get(i).getLineName();
                                    if (selectedLine.equals(lineitem)) {
                                        lineAdapter.refresh(i);
                                        break;
                                    }
                                }
                            } else if (lineList.size() > 0) {
                                selectedLine = lineAdapter.getItem(0).getLineName();
                                lineAdapter.refresh(0);
                            }
                        } else {
                            lineList = BaseActivity.serverListManager.listByCountryProvinceCitySorted(selectedArea, selectedProvince, selectedCity, "hostname", hostnameSortOn);
                            lineAdapter = new MultiLineAdapter(getContext(), lineList);
                            lineListView.setAdapter(lineAdapter);
                            if (!TextUtils.isEmpty(selectedLine)){
                                for (int i = 0; i < lineList.size(); i++) {
                                    String lineitem = lineList.get(i).getLineName();
                                    if (selectedLine.equals(lineitem)) {
                                        lineAdapter.refresh(i);
                                        break;
                                    }
                                }
                            } else if (lineList.size() > 0) {
                                selectedLine = lineAdapter.getItem(0).getLineName();
                                lineAdapter.refresh(0);
                            }
                        }
                    }
                }

            }

        });

        displaySpeedImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!speedSortOn) {
                    speedSortOn = true;
                    displaySpeedImg.setImageResource(R.drawable.displayspeed2);
                    // Collections.sort is stable, so the second sort decides the order. Rows that
                    // tie under it keep the order the first sort gave them.
                    Collections.sort(lineList, new SpeedComparator());
                    Collections.sort(lineList, new ReverseSpeedComparator());
                } else {
                    speedSortOn = false;
                    displaySpeedImg.setImageResource(R.drawable.displayspeed);
                    // Turning the toggle off sorts with SpeedComparator alone. These sorts reorder
                    // lineList in place rather than querying again.
                    Collections.sort(lineList, new SpeedComparator());
                }
                // The list is sorted in place, so the adapter is only told to redraw.
                lineAdapter.notifyDataSetChanged();
            }
        });

        displayRateImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!rateSortOn) {
                    rateSortOn = true;
                    displayRateImg.setImageResource(R.drawable.displayrate2);
                    // Uses the same two-pass stable sort as speed: the reverse comparator decides
                    // the order, and the first pass settles ties.
                    Collections.sort(lineList, new RateComparator());
                    Collections.sort(lineList, new RateReverseComparator());
                } else {
                    rateSortOn = false;
                    displayRateImg.setImageResource(R.drawable.displayrate);
                    Collections.sort(lineList, new RateComparator());
                }
                lineAdapter.notifyDataSetChanged();
            }
        });

        displayCollectImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!collectSortOn) {
                    collectSortOn = true;
                    displayCollectImg.setImageResource(R.drawable.displaycollet2);
                    // Uses the same two-pass stable sort, here on the collect comparators.
                    Collections.sort(lineList, new CollectComparator());
                    Collections.sort(lineList, new CollectReverseComparator());
                } else {
                    collectSortOn = false;
                    displayCollectImg.setImageResource(R.drawable.displaycollet);
                    Collections.sort(lineList, new CollectComparator());
                }
                lineAdapter.notifyDataSetChanged();
            }
        });

        // The listener keeps this fragment so the batch tasks can reach lineList, the adapter and
        // the icon.
        batchSpeedImg.setOnClickListener(new BatchSpeedClickListener(this));

        chooseSkillImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens MainActivity with a "page" extra of 2 and closes this screen.
                Intent myintent = new Intent(getContext(), MainActivity.class);
                myintent.putExtra("page", 2);
                startActivity(myintent);
                getActivity().finish();
            }
        });

        contactCsImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A single-button dialog; its button only dismisses it.
                androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(getContext());
                builder.setTitle("提示：");
                builder.setMessage("请参考帮助");
                builder.setNegativeButton("确定", (dialog, which) -> {});
                androidx.appcompat.app.AlertDialog alertDialog = builder.create();
                alertDialog.show();
            }
        });

        flushLineImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Without a network, only an error dialog is shown and no refresh starts.
                if (!NetworkUtil.isNetworkAvailable()) {
                    androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(getContext());
                    builder.setTitle(getString(R.string.network_error));
                    builder.setMessage(getString(R.string.network_error_message));
                    builder.setNegativeButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    });
                    androidx.appcompat.app.AlertDialog alertDialog = builder.create();
                    alertDialog.show();
                } else {
                    // flush csv file and update linelist
                    batchProgressBar.setVisibility(View.VISIBLE);
                    batchProgressBar.setMax(100);
                    //handler for the background updating
                    progressHandler = new Handler(new Handler.Callback() {
                        public boolean handleMessage(Message msg) {
                            // nothing to show once the user has left the screen
                            if (getContext() == null) return true;
                            switch (msg.arg1) {
                                case 0:
                                    // Failure fills the bar, shows a fixed message and hides the
                                    // bar; arg2 is not read here.
                                    batchProgressBar.setProgress(100);
                                    Toast.makeText(getContext(), "无法刷新线路,请稍后再次", Toast.LENGTH_SHORT).show();
                                    batchProgressBar.setVisibility(View.GONE);
                                    break;
                                case 1:
                                    batchProgressBar.setProgress(msg.arg2);
                                    return true;
                                // Parsing is done. Type 4 is queued 500 ms later so the full bar
                                // stays visible briefly before it is hidden.
                                case 3:
                                    batchProgressBar.setProgress(100);
                                    // 设定等待
                                    Message finishMsg = new Message();
                                    finishMsg.arg1 = 4;
                                    progressHandler.sendMessageDelayed(finishMsg,500);
                                    break;
                                // Rebuilds all spinners and the list from the newly saved data.
                                // flushing was already cleared when type 3 was handled.
                                case 4:
                                    Toast.makeText(getContext(), "已经完成刷新线路", Toast.LENGTH_SHORT).show();
                                    batchProgressBar.setVisibility(View.GONE);
                                    initSpinners();
                                    return true;
                                default:
                                    return true;
                            }
                            // Reached only from cases 0 and 3, which use break; this stops the
                            // watcher loop.
                            flushing = false;

                            return true;
                        }
                    });
                    // The bar is reset, flushing is set, and then the watcher starts. The watcher
                    // loops only while flushing is true, so this order matters.
                    batchProgressBar.setProgress(0);
                    flushing = true;
                    startProgressWatch();
                    AppController controller = (AppController) getActivity().getApplicationContext();
                    String sys2DomainName = controller.getSys2DomainName();
                    // Replaces the "sys2_domainname" placeholder in the configured URL with the
                    // controller's domain.
                    String urlpath = getString(R.string.url_flushlinelist).replace("sys2_domainname", sys2DomainName);
                    downloadCsv(urlpath,"vpngate.csv");
                }
            }
        });
    }

    /**
     * Runs one background loop that ends when flushing clears, or after about fifteen one-second
     * sleeps, when it posts a failure message itself.
     */
    private void startProgressWatch() {
        ExecutorService watchExecutor = Executors.newFixedThreadPool(2);
        watchExecutor.execute(new Runnable() {
            @Override
            public void run() {
                int step = 0;
                while (flushing) {
                    step++;
                    try {
                        Thread.sleep(1000);    // 1 second
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    // On the fifteenth step, about 15 seconds in, with no success or failure from
                    // the handler, it reports failure and stops.
                    if (step >= 15) {
                        Message msg = new Message();
                        msg.arg1 = 0; //not got expected msg
                        progressHandler.sendMessage(msg);
                        flushing = false;
                        break;
                    }
                }
            }
        });
        // Shutting down after submission lets the pool's thread end once the loop returns.
        watchExecutor.shutdown();
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The menu callback is only acted on while this fragment reports itself visible to the
        // user. The superclass call below runs either way.
        if (getUserVisibleHint()) {
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
            TextView lineNameText = info.targetView.findViewById(R.id.lmlineHostName);
            String lineName = lineNameText.getText().toString();
            // The host comes from lineList by the long-pressed position, while the name comes from
            // the row's on-screen text.
            String remoteHost = lineList.get(info.position).getHost();    // get from lineList

            // A row with an empty name does nothing.
            if (!TextUtils.isEmpty(lineName)) {
                switch (item.getItemId()) {
                    case R.id.linelist_copy:
                        ClipboardManager cmb = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                        cmb.setPrimaryClip(ClipData.newPlainText("LineName", lineName));
                        Toast.makeText(getContext(), "已经复制了: " + lineName, Toast.LENGTH_SHORT).show();
                        break;

                    case R.id.linelist_ping:
                        pingLine(remoteHost, lineName);
                        break;
                    default:
                        break;
                }
            }
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Opens a dialog for one host and streams the ping output into it. A background poller copies
     * new output, another executor runs the ping, and a timer shows a done toast after four
     * seconds.
     */
    private void pingLine(String remoteHost, final String lineName) {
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
        MaterialDialog alert = builder.build();
        // The text view is looked up from the built dialog so the poller thread can append to it
        // later.
        final TextView pingRow = alert.findViewById(R.id.pingrow);
        // show it
        alert.show();
        // change width
        Display display =  getActivity().getWindowManager().getDefaultDisplay();
        android.view.WindowManager.LayoutParams params =alert.getWindow().getAttributes();
        // Sets the dialog to 90% of the display width; for example, a 1080-pixel display gives 972
        // pixels.
        params.width = (int) (display.getWidth() * 0.90);
        alert.getWindow().setAttributes(params);

        Toast.makeText(getContext(), "开始测速,大约需要3-5秒,请稍候", Toast.LENGTH_SHORT).show();
        // The finished flag is cleared first, so the poller below keeps reading output until the
        // task reports finished.
        final PingTask task = new PingTask(remoteHost, 4,6, new StringBuffer());
        task.setFinished(false);
        // Polls continuously and appends only when the output differs from the last text it saw.
        final ExecutorService fetchLogExecutor = Executors.newFixedThreadPool(4);
        fetchLogExecutor.execute(new Runnable() {
            @Override
            public void run() {
                String preLog = "";
                // append each new log line to the dialog until the ping finishes
                while (!task.isFinished()) {
                    final String log = task.getOutput();
                    // Empty and unchanged output are skipped, so each new output text is appended
                    // once.
                    if (!TextUtils.isEmpty(log) && !preLog.equals(log)) {
                        Activity activity = getActivity();
                        if (activity != null) activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // The update runs on the UI thread, because the dialog's views
                                // must not be touched from the poller thread.
                                pingRow.append("\n" + log);
                            }
                        });
                        preLog = log;
                    }
                }
            }
        });
        final ExecutorService pingExecutor = Executors.newFixedThreadPool(4);
        pingExecutor.execute(new Runnable() {
            public void run() {
                // Runs the ping on its own pool thread so the caller, the UI thread, is not
                // blocked.
                Pinger.runPing(task);
            }
        });
        // Calling shutdown only stops new tasks; both submitted runnables keep running until they
        // finish.
        fetchLogExecutor.shutdown();
        pingExecutor.shutdown();

        // Both shutdown calls above have already run, so isShutdown is true for both and this loop
        // exits at once without waiting for the ping.
        while (!fetchLogExecutor.isShutdown() || !pingExecutor.isShutdown()) {

        }
        // Shows the done toast four seconds later, whether or not the ping has finished.
        Timer timer = new Timer();
        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                Activity activity = getActivity();
                if (activity != null) activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(activity, "已经完成单个测速", Toast.LENGTH_SHORT).show();
                    }
                });
                // Cancelling the timer from inside its own task ends the timer's thread after this
                // single run.
                timer.cancel();
            }
        };
        timer.schedule(timerTask,4000);
    }

}
