/*
 * Shows the records kept by RecordDao in a popup list beside the image view, in the reverse of the
 * order RecordDao.getAll returns them. Each row offers open, share and delete labels: open shows
 * the record's file in matrixView or plays it in videoView, share passes the record's uri to
 * BitmapUtil.shareUri, and delete asks for confirmation in a dialog first. A record whose uri no
 * longer resolves to a path is removed from the database when it is opened or shared. The records
 * list is read by position in every handler and in getView, so after each database change
 * reloadRecords refills that same list in place. The popup is shown 500 ms after each resume and
 * dismissed on destroy.
 */
package com.calnozo.wirelessusg4;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.PopupWindow;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import androidx.appcompat.app.AppCompatActivity;

import androidx.annotation.Nullable;

import com.calnozo.wirelessusg4.list.BaseListAdapter;
import com.calnozo.wirelessusg4.list.SwipeListView;
import com.calnozo.wirelessusg4.matrix_view.MatrixView;

import app.dicom.BitmapUtil;
import app.dicom.PermissionUtil;
import app.dicom.UriPathResolver;

import app.ui.adapter.ItemViewHolder;

import app.record.DicomRecord;
import app.record.RecordDao;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Also serves as the click listener for the back, menu and clear-all buttons, which onClick tells
 * apart by view id.
 */
public class DataActivity extends AppCompatActivity implements View.OnClickListener{

    //=================<< 界面 参数及控件 >>================
    public ImageButton backButton;
    public ImageButton menuButton;
    public TextView infoText;
    public MatrixView matrixView;
    public VideoView videoView;
    public View popupView;
    //=================<< 控件数值 参数 >>================
    public List<DicomRecord> records;
    public BaseListAdapter<DicomRecord> adapter;
    //=================<< 临时参数 >>================
    public PopupWindow popupWindow;
    /**
     * Set from the dialog's switch and read when deletion is confirmed; each new dialog resets it
     * to false, so the choice never carries over.
     */
    public boolean alsoDeleteFile;
    public File selectedFile;
    /**
     * Created while the activity is constructed, so it posts to the main thread's looper.
     */
    public Handler handler = new Handler();
    //=================<< 渲染 参数 >>================
    public int blueTintA = Color.argb(20, 0, 0, 255);
    public int blueTintB = Color.argb(33, 0, 0, 255);
    public int greenTintA = Color.argb(26, 0, 255, 0);
    public int greenTintB = Color.argb(50, 0, 255, 0);

    /**
     * Refills the list in place rather than assigning a new one, because the adapter and all
     * handlers keep this list object; the reverse matches the order built in onCreate.
     */
    public final void reloadRecords() {
        records.clear();
        records.addAll(RecordDao.getInstance(null).getAll());
        Collections.reverse(records);
        adapter.notifyDataSetChanged();
    }

    /**
     * mode 1 deletes every record and ignores position; any other mode deletes only the record at
     * position.
     */
    public final void showDeleteDialog(final int position, final int mode) {
        View view = View.inflate(this, AppResources.LayoutIds.dialog_delete, null);
        final Dialog dialog = new AlertDialog.Builder(this).setView(view).create();
        dialog.show();//以弹出框的形式显示
        dialog.setCancelable(false);//false,返回键无效，true返回键有效
        // The width is 250 times the factor from MyApplication.getDipToPx; with a factor of 3 that
        // is 750 px, and the height wraps the content.
        dialog.getWindow().setLayout((int) (250 * MyApplication.getDipToPx()), ViewGroup.LayoutParams.WRAP_CONTENT);//设置对话框的宽高
        TextView title = (TextView) view.findViewById(AppResources.ViewIds.dialog_title);
        alsoDeleteFile = false;
        if (mode == 1) {
            title.setText(getResources().getString(AppResources.StringIds.delete_all_title));//修改标题
        }
        TextView cancel = (TextView) view.findViewById(AppResources.ViewIds.dialog_cancel);//取消
        cancel.setOnClickListener(new View.OnClickListener() {//取消
            @Override
            public void onClick(View v) {
                dialog.dismiss();//对话框消失
            }
        });
        //同步删除源文件 开关
        ((Switch) view.findViewById(AppResources.ViewIds.switch_delete_file)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    alsoDeleteFile = true;
                } else {
                    alsoDeleteFile = false;
                }
            }
        });
        TextView delete = (TextView) view.findViewById(AppResources.ViewIds.dialog_confirm);
        delete.setOnClickListener(new View.OnClickListener() {//确认 删除
            @Override
            public void onClick(View v) {
                // Files are removed by walking records before reloadRecords runs, because the
                // in-memory list still holds the rows that deleteAll has just removed from the
                // database.
                if (mode == 1) {
                    RecordDao.getInstance(null).deleteAll();
                    //清空
                    if (alsoDeleteFile) {
                        //当条目对应的多媒体文件存在时，删除该多媒体文件
                        for (DicomRecord record : records) {
                            deleteRecordFile(record);
                        }
                    }
                } else {
                    // Position is the one the dialog was opened for, and the list has not been
                    // reloaded since, so it still points at the chosen record.
                    DicomRecord record = records.get(position);
                    RecordDao.getInstance(null).delete(record.id);
                    if (alsoDeleteFile) {
                        //当条目对应的多媒体文件存在时，删除该多媒体文件
                        deleteRecordFile(record);
                    }
                }
                reloadRecords();
                dialog.dismiss();
            }
        });
    }

    /**
     * Each call drops any popup still showing and builds a new one, so at most one popup is open
     * and the adapter is attached to a fresh list view every time.
     */
    public final void showPopupMenu() {
        if (popupWindow != null && popupWindow.isShowing()) {
            popupWindow.dismiss();
        }
        popupView = View.inflate(this, AppResources.LayoutIds.popup_data_list, null);//气泡
        // Width is 300 times the density factor and height equals matrixView's current height; the
        // final true makes the popup focusable.
        popupWindow = new PopupWindow(popupView, (int) (300 * MyApplication.getDipToPx()), matrixView.getHeight(), true);//可触摸
        int[] location = new int[2];
        matrixView.getLocationOnScreen(location);
        // Placed against the right edge of the screen, level with the top of matrixView found from
        // its on-screen location.
        popupWindow.showAtLocation(matrixView, Gravity.RIGHT | Gravity.TOP, 0, location[1]);
        SwipeListView lv = popupView.findViewById(AppResources.ViewIds.data_list);
        lv.setAdapter(adapter);
        Button clear = popupView.findViewById(AppResources.ViewIds.btn_clear_all);
        clear.setOnClickListener(this);//删除全部记录
    }

    /**
     * Builds one coloured label of fixed width, 80 times the density factor, for a row's menu.
     */
    public final View createLabelView(String text, int color, int id) {
        TextView tv = new TextView(this);
        tv.setLayoutParams(new ViewGroup.LayoutParams((int) (80 * MyApplication.getDipToPx()), ViewGroup.LayoutParams.MATCH_PARENT));
        tv.setPadding(30, 0, 30, 0);
        tv.setText(text);
        tv.setTextSize(16);
        tv.setGravity(Gravity.CENTER);
        tv.setTextColor(Color.parseColor("#FFFFFF"));
        tv.setBackgroundColor(color);
        // The id is what onItemClick compares against menu_open, menu_share and menu_delete to
        // decide which action the tap means.
        tv.setId(id);//重要
        return tv;
    }

    public final void deleteRecordFile(DicomRecord record) {
        //当条目对应的多媒体文件存在时，删除该多媒体文件及对应的dcm文件
        Uri uri = Uri.parse(record.uri);
        // A uri that no longer resolves leaves both files untouched.
        String path = UriPathResolver.getPath(this, uri);
        if (path != null) {
            String fileName = (new File(path)).getName();
            File dir = new File(getExternalFilesDir(null), "dcm");
            if (!dir.exists())
                dir.mkdirs();
            // The dcm name is the media file name cut at its first dot plus ".dcm", e.g.
            // "scan.01.jpg" becomes "scan.dcm", which is looked for in the app's external "dcm"
            // folder.
            fileName = fileName.substring(0, fileName.indexOf("."));
            fileName = fileName + ".dcm";
            (new File(dir, fileName)).delete();
            // Removes the media item itself, in addition to the dcm copy: through the content
            // resolver for a content uri, else the file (records saved by the app hold its path).
            if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme()))
                getContentResolver().delete(uri, null, null);//删除uri所表示的资源
            else
                new File(path).delete();
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == AppResources.ViewIds.btn_back) {//后退
            finish();
        } else if (id == AppResources.ViewIds.btn_menu) {//下拉菜单
            showPopupMenu();
        } else if (id == AppResources.ViewIds.btn_clear_all) {//下拉菜单删除全部记录
            // Clear-all uses mode 1, so the position argument 0 is never read.
            showDeleteDialog(0, 1);
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(AppResources.LayoutIds.app_data_main);
        //==========菜单 按键==========菜单 按键==========菜单 按键==========
        backButton = (ImageButton) findViewById(AppResources.ViewIds.btn_back);//后退
        backButton.setOnClickListener(this);
        menuButton = (ImageButton) findViewById(AppResources.ViewIds.btn_menu);//下拉菜单
        menuButton.setOnClickListener(this);
        infoText = (TextView) findViewById(AppResources.ViewIds.tv_info);
        //==========媒体==========媒体==========媒体==========媒体==========媒体==========
        matrixView = (MatrixView) findViewById(AppResources.ViewIds.matrix_view);//显示 单个 收藏画面
        matrixView.init();
        videoView = (VideoView) findViewById(AppResources.ViewIds.video_view);//显示 单个 收藏视频
        MediaController controller = new MediaController(this);
        videoView.setMediaController(controller);
        controller.setMediaPlayer(videoView);
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
            }
        });
        records = new ArrayList<>();
        // The only RecordDao call in this class that passes a context; all the others pass null
        // and run later, from listeners and reloadRecords.
        records.addAll(RecordDao.getInstance(this).getAll());//获取全部记录
        Collections.reverse(records);//将列表中的元素的顺序反转
        adapter = new BaseListAdapter<DicomRecord>(this, records) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                ItemViewHolder holder;
                View view = convertView;
                // Rows are recycled: a new view is inflated only when none is given, and its
                // holder is stored as the tag for reuse.
                if (null == convertView) {
                    holder = new ItemViewHolder();
                    view = View.inflate(DataActivity.this, AppResources.LayoutIds.app_data_item, null);
                    holder.nameText = (TextView) view.findViewById(AppResources.ViewIds.item_name);
                    holder.sizeText = (TextView) view.findViewById(AppResources.ViewIds.item_size);
                    holder.dateText = (TextView) view.findViewById(AppResources.ViewIds.item_date);
                    holder.typeText = (TextView) view.findViewById(AppResources.ViewIds.item_type);
                    holder.statusText = (TextView) view.findViewById(AppResources.ViewIds.item_status);
                    holder.thumbnail = (ImageView) view.findViewById(AppResources.ViewIds.item_thumbnail);
                    holder.icon = (ImageView) view.findViewById(AppResources.ViewIds.item_icon);
                    view.setTag(holder);
                } else {
                    holder = (ItemViewHolder) view.getTag();
                }
                // Colour follows position, not the record, e.g. position 5 gives 5 % 4 = 1 and so
                // blueTintB.
                switch (position % 4) {
                    case 0:
                        view.setBackgroundColor(blueTintA);
                        break;
                    case 1:
                        view.setBackgroundColor(blueTintB);
                        break;
                    case 2:
                        view.setBackgroundColor(greenTintA);
                        break;
                    case 3:
                        view.setBackgroundColor(greenTintB);
                        break;
                }
                bindPosition(view, position);
                // The menu labels are rebuilt on every bind, after resetMenu runs, since a
                // recycled view arrives with the labels of its earlier row.
                resetMenu(view);
                addMenuItem(view, createLabelView(getResources().getString(AppResources.StringIds.menu_open), Color.parseColor("#349DFF"), AppResources.ViewIds.menu_open));
                addMenuItem(view, createLabelView(getResources().getString(AppResources.StringIds.menu_share), Color.parseColor("#7a7a7a"), AppResources.ViewIds.menu_share));
                addMenuItem(view, createLabelView(getResources().getString(AppResources.StringIds.menu_delete), Color.parseColor("#FF5215"), AppResources.ViewIds.menu_delete));//删除
                String nameText = records.get(position).name;
                // Empty name and detail strings show as "--".
                nameText = nameText.isEmpty() ? "--" : nameText;
                String sizeText = records.get(position).detail;
                sizeText = sizeText.isEmpty() ? "--" : sizeText;
                String dateText = records.get(position).count + "";
                // The dateText field shows the record's count, and only when it is above zero;
                // zero or less shows "--".
                dateText = records.get(position).count > 0 ? dateText : "--";
                holder.nameText.setText(nameText);
                holder.sizeText.setText(sizeText);
                holder.dateText.setText(dateText);
                // Type 1 means video and any other value means image.
                String typeText = records.get(position).type == 1 ? getResources().getString(AppResources.StringIds.video) : getResources().getString(AppResources.StringIds.image);
                holder.typeText.setText(typeText);//视频,画面
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");//保存时间
                // time holds epoch milliseconds as text; for example "86400000" formats as
                // 1970-01-02 in UTC, and the date goes into statusText.
                long timestamp = Long.parseLong(records.get(position).time);
                typeText = sdf.format(timestamp);
                holder.statusText.setText(typeText);
                Bitmap bitmap = BitmapUtil.loadBitmap(records.get(position).thumbnail);
                holder.thumbnail.setImageBitmap(bitmap);
                String uri = records.get(position).uri;
                // The play icon depends only on whether the uri text contains "video", not on the
                // record's type.
                if (uri.contains("video")) {
                    holder.icon.setVisibility(View.VISIBLE);
                } else {
                    holder.icon.setVisibility(View.GONE);
                }
                return view;
            }
        };
        adapter.setOnItemLongClickListener(new BaseListAdapter.OnItemLongClickListener() {//长按
            @Override
            public void onItemLongClick(int position, View view) {
            }
        });
        //列表条目右侧按钮的点击事件处理，含删除、画面、视频等。
        adapter.setOnItemClickListener(new BaseListAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(int position, View view) {
                int id = view.getId();//===========================element onclick===========================
                // The view here is the tapped label, so its id comes from createLabelView.
                if (id == AppResources.ViewIds.menu_delete) {
                    showDeleteDialog(position, 0);
                } else if (id == AppResources.ViewIds.menu_open) {//画面，视频按钮
                    // Below API 29 without write permission, both storage permissions are
                    // requested with code 102 and nothing opens; the user must tap open again
                    // after granting.
                    if (Build.VERSION.SDK_INT < 29 && //android 10
                            !PermissionUtil.hasPermissions(DataActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE})) {//有权访问相册
                        PermissionUtil.requestPermissions(DataActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, 102);//主动申请读写权限
                        return;
                    }
                    DicomRecord record = records.get(position);
                    final Uri uri = Uri.parse(record.uri);//保存记录路径的uri
                    final String path = UriPathResolver.getPath(DataActivity.this, uri);//对应的真实路径
                    // An unresolvable uri drops the record, reloads the list and shows a toast
                    // instead of opening anything.
                    if (null == path) {
                        RecordDao.getInstance(null).delete(record.id);//从数据库删除记录
                        reloadRecords();
                        Toast.makeText(DataActivity.this, "图片文件在相册已被删除", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    selectedFile = new File(path);
                    // Only the ".mp4" and ".jpg" endings are handled, case-sensitively; any other
                    // file leaves both views as they were.
                    if (selectedFile.getName().endsWith(".mp4")) {
                        matrixView.setVisibility(View.INVISIBLE);//隐藏图片框
                        videoView.setVisibility(View.VISIBLE);//用视频框显示
                        videoView.setVideoPath(selectedFile.getPath());
                        videoView.start();
                    } else if (selectedFile.getName().endsWith(".jpg")) {
                        videoView.setVisibility(View.INVISIBLE);//隐藏视频框
                        matrixView.setVisibility(View.VISIBLE);//用图片框显示
                        Bitmap bitmap = BitmapFactory.decodeFile(path); //获取bitmap
                        matrixView.setImageBitmap(bitmap);
                    }
                } else if (id == AppResources.ViewIds.menu_share) {
                    DicomRecord record = records.get(position);
                    final Uri uri = Uri.parse(record.uri);//保存记录路径的uri
                    // The path is used only to check that the file still exists; sharing itself
                    // uses the uri.
                    final String path = UriPathResolver.getPath(DataActivity.this, uri);
                    if (null == path) {
                        RecordDao.getInstance(null).delete(record.id);//从数据库删除记录
                        reloadRecords();
                        Toast.makeText(DataActivity.this, "图片文件在相册已被删除", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    BitmapUtil.shareUri(DataActivity.this, uri);
                }
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        //延时弹出下拉列表
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                showPopupMenu();
            }
        }, 500);
    }

    @Override
    public void onPause() {
        // Removes the pending popup task, so a popup scheduled by onResume is never shown after
        // the activity pauses.
        handler.removeCallbacksAndMessages(null);
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // Dismissed before the activity goes away, so its window is not left attached to a
        // finished activity.
        if (popupWindow != null && popupWindow.isShowing()) {
            popupWindow.dismiss();
        }
        super.onDestroy();
    }
}
