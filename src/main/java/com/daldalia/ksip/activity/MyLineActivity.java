/*
 * Lists the user's saved lines from the shared database helper in BaseActivity.serverListManager
 * and lets the user mark them, select or clear all, delete the marked ones, or open
 * LineManyActivity to add more. Each VpnLine carries a selected flag of 1 or 0 that the adapter
 * displays. Listeners read the lines and lineAdapter fields each time they fire, so they keep
 * working after the list is reloaded. The list is rebuilt with a fresh adapter in onCreate, after
 * each delete and in every onResume, so lines added elsewhere show on return.
 */
package com.daldalia.ksip.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.daldalia.ksip.R;
import com.daldalia.ksip.adapter.MyLineAdapter;
import com.daldalia.ksip.database.DatabaseHelper;
import com.daldalia.ksip.f.VpnLine;

import java.util.ArrayList;
import java.util.List;

public class MyLineActivity extends BaseActivity {

    private Toolbar toolbar;
    private CheckBox selectAllCheckBox;
    private ListView listView;
    private Button batchAddButton;
    private Button batchDeleteButton;

    private List<VpnLine> lines;
    private MyLineAdapter lineAdapter;

    // 加载数据
    private void loadLines() {
        // Reads the lines through the shared helper; a new adapter is built around the returned
        // list each time.
        lines = BaseActivity.serverListManager.getMyLines();
        lineAdapter = new MyLineAdapter(this, lines);
        listView.setAdapter(lineAdapter);
    }

    // 绑定事件
    private void bindListeners() {
        selectAllCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Select-all sets or clears the flag on every line at once, so unticking the box
                // clears even lines marked one by one.
                if (isChecked) {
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
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Each tap flips the line's flag between 1 and 0 and redraws the list.
                lineAdapter.refresh(position);
                if (lineAdapter.getItem(position).getSelected() == 1) {
                    lineAdapter.getItem(position).setSelected(0);
                    lineAdapter.notifyDataSetChanged();
                } else {
                    lineAdapter.getItem(position).setSelected(1);
                    lineAdapter.notifyDataSetChanged();
                }
            }
        });
        batchDeleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //循环提取选中项删除
                List<VpnLine> listdel = new ArrayList<VpnLine>();
                // Collects every line whose flag is 1; with none marked, only a toast is shown and
                // nothing is removed.
                for (int i = 0; i < lines.size(); i++) {
                    if (lineAdapter.getItem(i).getSelected() == 1) {
                        listdel.add(lineAdapter.getItem(i));
                    }
                }
                // The shared helper is replaced with a new one built from this view's context
                // before deleting, and other screens read the same static field.
                BaseActivity.serverListManager = new DatabaseHelper(v.getContext());
                if (listdel.size() == 0) {
                    Toast.makeText(MyLineActivity.this, "请先选中线路", Toast.LENGTH_SHORT).show();
                } else {
                    BaseActivity.serverListManager.removeMyLines(listdel);
                    Toast.makeText(MyLineActivity.this, "已经删除", Toast.LENGTH_SHORT).show();
                }
                //刷新
                lines = BaseActivity.serverListManager.getMyLines();
                // A fresh adapter over the reloaded list drops the removed lines.
                lineAdapter = new MyLineAdapter(MyLineActivity.this, lines);
                listView.setAdapter(lineAdapter);
            }
        });
        batchAddButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent linemanyintent = new Intent(MyLineActivity.this, LineManyActivity.class);
                startActivity(linemanyintent);
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_line);

        toolbar = findViewById(R.id.preferenceToolbar10);
        toolbar.setTitle(getString(R.string.app_name) + " 选择线路范围");
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        selectAllCheckBox = findViewById(R.id.mldisplayselectimg);
        listView = findViewById(R.id.mllinelist);
        batchAddButton = findViewById(R.id.mlbatadd);
        batchDeleteButton = findViewById(R.id.mlbatdel);

        loadLines();
        bindListeners();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloads on every return, for example after adding lines in LineManyActivity; this also
        // runs straight after onCreate.
        lines = BaseActivity.serverListManager.getMyLines();
        lineAdapter = new MyLineAdapter(this, lines);
        listView.setAdapter(lineAdapter);
    }
}
