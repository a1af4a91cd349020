/*
 * Layers a mark panel over a displayed image frame: it scales each incoming frame bitmap into the
 * image view, shows biopsy readouts and buttons, and turns touches on the mark layer into
 * creating, selecting, dragging, nudging and deleting measurements and text annotations. One panel
 * is cached per view side in a static map, and the views it looks up in onInflate must be in place
 * before the click, frame and mark callbacks run, since most of them use those fields without a
 * null check. The mark view's slots hold the shared editing state: topLabels and topMarks for a
 * measurement or annotation still being built, bottomLabels and bottomMarks for the selected one,
 * and rightScale for a selected arrow line. These slots, together with markMoved and biopsyActive,
 * decide what each touch and button press acts on.
 */
package com.calnozo.wirelessusg4.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.mimero.measurekit.USMarkView;
import com.calnozo.wirelessusg4.AppConfig;
import com.calnozo.wirelessusg4.AppResources;
import com.calnozo.wirelessusg4.MyApplication;
import com.calnozo.wirelessusg4.USImageButton;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import app.dicom.BitmapUtil;
import app.dsc.Message2;
import app.measure.AreaMeasureTool;
import app.measure.GraphicItem;
import app.measure.MarkGroup;
import app.measure.MarkLayer;
import app.measure.MeasureItem;
import app.measure.TextAnnotation;
import app.measure.ArrowLine;
import app.measure.VolumeMeasure;
import app.model.AppSettings;
import app.model.ReportBundle;

/**
 * 标记面板视图，叠加在图像上方，处理标记绘制与交互触摸。
 */
public class MarkPanelView extends BaseImageView2 implements View.OnClickListener {

  public static MarkPanelView currentInstance;

  /**
   * 按左右视图缓存的实例
   */
  public static Map<String, MarkPanelView> instances;
  /**
   * 触摸位置偏移量（像素）
   */
  public static float TOUCH_OFFSET_PX;

  //外部通过此方法获得单例。
  public static synchronized MarkPanelView getInstance(Activity activity, boolean multiView, boolean isLeftView) {
    // The cache map is created lazily on first use and is shared by every caller through this
    // synchronized method.
    if (instances == null) {
      instances = new HashMap<String, MarkPanelView>();
    }
    String use_key_left = "viewer_left";
    String use_key_right = "viewer_right";
    // When multiView is false the left key is always used, so a single-view caller and the left
    // side of a split view get the same panel; only multiView true with isLeftView false yields
    // the second panel.
    String use_key = use_key_left;
    if (multiView) {
      if (isLeftView) {
        use_key = use_key_left;
      } else {
        use_key = use_key_right;
      }
    }
    // A panel is built once per key and then reused, so state such as the current selection
    // carries over between calls until clearInstances empties the map.
    MarkPanelView instance = instances.get(use_key);
    if (instance == null) {
      instance = new MarkPanelView(activity);
      instances.put(use_key, instance);
    }

    return instance;
  }

  /**
   * 清除单例缓存
   */
  public static void clearInstances() {
    if (instances != null) {
      instances.clear();
    }
  }

  public static final String VIEW_DSCOR_KEY = "GENERAL_VIEW_DSCOR";
  public static final String VIEW_DOUBLE_DSCOR_KEY = "GENERAL_VIEW_DOUBLE_DSCOR";
  public static final String VIEW_DOUBLE_DSCOR_1_KEY = "GENERAL_VIEW_DOUBLE_DSCOR_1";
  public static final String VIEW_DOUBLE_DSCOR_2_KEY = "GENERAL_VIEW_DOUBLE_DSCOR_2";
  public static final String VIEW_DSCOR_VERTICAL_KEY = "GENERAL_VIEW_DSCOR_VERTICAL";

  public static final String VIEW_DSCOR_FULL_KEY = "GENERAL_VIEW_DSCOR_FULL";
  public static final String VIEW_DSCOR_VERTICAL_FULL_KEY = "GENERAL_VIEW_DSCOR_VERTICAL_FULL";

  public static final String LINE_VIEW_DSCOR_KEY = "GENERAL_LINE_VIEW_DSCOR";

  public ImageButton markMenuButton;

  public RelativeLayout toolbarLayout;

  public GestureDetector gestureDetector;

  /**
   * Gesture state written by the touchView listener: the start point of a single-finger gesture,
   * the two pointer positions and their distance captured when a second finger lands, and the
   * current pointer count.
   */
  public float touchStartX;
  public float touchStartY;
  public float pinchScale;
  public float firstPointerX;
  public float firstPointerY;
  public float secondPointerX;
  public float secondPointerY;
  public int pointerCount;
  public float pinchDistance;

  @SuppressLint("HandlerLeak")
  public Handler countdownHandler = new Handler() {
    @Override
    public void handleMessage(Message msg) {

      super.handleMessage(msg);
      // 目前不处理任何消息
      switch (msg.what) {
        case MSG_SWIPE_RIGHT:

          break;
        case MSG_SWIPE_LEFT:

          break;
      }
    }
  };

  /**
   * Message codes posted to messageHandler: the two swipe codes come from both swipe detectors
   * below, and the two half codes are posted on each first touch of touchView.
   */
  public static final int MSG_SWIPE_RIGHT = 0x2001;
  public static final int MSG_SWIPE_LEFT = 0x2002;
  public static final int MSG_RESERVED_1 = 0x2003;
  public static final int MSG_TOUCH_LEFT_HALF = 0x2004;
  public static final int MSG_TOUCH_RIGHT_HALF = 0x2005;

  /**
   * Keyboard state as last seen by the global layout listener; the editor is moved only when this
   * value flips, not on every layout pass.
   */
  public boolean keyboardVisible;
  public float screenHeight;
  public ViewTreeObserver.OnGlobalLayoutListener keyboardLayoutListener;

  public class FlingListener extends GestureDetector.SimpleOnGestureListener {

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {

      // Deltas are start minus end, so for a mainly horizontal fling a finger travelling toward
      // smaller x by more than 10 px posts MSG_SWIPE_RIGHT, and any other horizontal fling,
      // including short ones, posts MSG_SWIPE_LEFT; mainly vertical flings go to AppConfig
      // instead.
      float diffX = e1.getX() - e2.getX();
      float diffY = e1.getY() - e2.getY();
      if (Math.abs(diffX) > Math.abs(diffY)) {

        if (diffX > 10) {
          Message msg = new Message();
          msg.what = MSG_SWIPE_RIGHT;
          messageHandler.sendMessage(msg);
        } else {
          Message msg = new Message();
          msg.what = MSG_SWIPE_LEFT;
          messageHandler.sendMessage(msg);
        }
      } else {
        AppConfig.onVerticalFling();
      }
      return super.onFling(e1, e2, velocityX, velocityY);
    }
  }


  /**
   * Background ticker that posts ten messages about 100 ms apart to countdownHandler, carrying a
   * value that counts up or down depending on the reverse flag.
   */
  public class CountdownThread extends Thread {
    public boolean reverse = false;
    public boolean run = true;

    public void stopCountdown() {
      this.run = false;
    }

    public void setCountUp(boolean countUp) {
      this.reverse = countUp;
    }

    @Override
    public void run() {
      int count = 0;
      // The loop ends after ten ticks or once stopCountdown clears run; run is checked again after
      // each sleep so a thread stopped mid-sleep posts nothing more.
      while (run && count < 10) {
        try {

          Thread.sleep(100);
        } catch (Exception ex) {
          ex.printStackTrace();
        }
        count++;
        if (run) {

          Message msg = new Message();
          // 倒计时消息
          msg.what = 20004;
          // With reverse set the values are 1, 2, …, 10; otherwise 10 - count gives 9, 8, …, 0, so
          // the first tick posts 9 and the last posts 0.
          if (reverse) {
            msg.obj = count;
          } else {
            msg.obj = 10 - count;
          }
          countdownHandler.sendMessage(msg);
        }
      }
    }
  }

  public CountdownThread countdownThread = null;

  /**
   * 启动倒计时线程。
   * @param reverse 为 true 时正向计数
   */
  public void startCountdown(boolean reverse) {
    // Both branches stop any running ticker before starting a new one with the matching direction,
    // so only the newest thread keeps posting messages.
    if (reverse) {
      if (countdownThread != null) {
        countdownThread.stopCountdown();
      }
      countdownThread = new CountdownThread();
      countdownThread.setCountUp(true);
      countdownThread.start();
    } else {
      if (countdownThread != null) {
        countdownThread.stopCountdown();
      }
      countdownThread = new CountdownThread();
      countdownThread.setCountUp(false);
      countdownThread.start();
    }
  }

  // 默认空实现
  public void showSaveSuccessDialog(Message2 imageData) {
  }

  public MarkPanelView(Activity activity) {
    super(activity);
  }

  @Override
  public void onInflate(Activity activity) {
    super.onInflate(activity);
    // The layout is inflated without a parent and every view field is looked up from it before the
    // listener setup below, which dereferences those fields.
    rootLayout = hostActivity.getLayoutInflater().inflate(AppResources.LayoutIds.markPanelLayout, null);
    touchView = (USImageView) rootLayout.findViewById(AppResources.ViewIds.touchView);
    imageView = (USImageView) rootLayout.findViewById(AppResources.ViewIds.imageView);
    markView = (USMarkView) rootLayout.findViewById(AppResources.ViewIds.markView);
    biopsyView = (USBiopsyView) rootLayout.findViewById(AppResources.ViewIds.biopsyView);
    primaryLabel = (TextView) rootLayout.findViewById(AppResources.ViewIds.primaryLabel);
    secondaryLabel = (TextView) rootLayout.findViewById(AppResources.ViewIds.secondaryLabel);
    angleLabel = (TextView) rootLayout.findViewById(AppResources.ViewIds.angleLabel);
    toolbarLayout = (RelativeLayout) rootLayout.findViewById(AppResources.ViewIds.toolbarLayout);
    confirmButton = (USImageButton) rootLayout.findViewById(AppResources.ViewIds.confirmButton);
    alternateButton = (USImageButton) rootLayout.findViewById(AppResources.ViewIds.alternateButton);
    closeEditorButton = (ImageButton) rootLayout.findViewById(AppResources.ViewIds.closeEditorButton);
    nextButton = (USImageButton) rootLayout.findViewById(AppResources.ViewIds.nextButton);
    prevButton = (USImageButton) rootLayout.findViewById(AppResources.ViewIds.prevButton);
    moveUpButton = (USImageButton) rootLayout.findViewById(AppResources.ViewIds.moveUpButton);
    moveDownButton = (USImageButton) rootLayout.findViewById(AppResources.ViewIds.moveDownButton);
    markMenuButton = (ImageButton) rootLayout.findViewById(AppResources.ViewIds.markMenuButton);
    annotationEditor = (EditText) rootLayout.findViewById(AppResources.ViewIds.annotationEditor);

    // initHooks is empty here; the order matters only because bindButtonListeners and
    // setupTouchListener need the buttons and touchView found above.
    initHooks();
    // Converts 10 mm to device pixels; the static value is shared by every panel and used to shift
    // touch points up and to the left while measuring.
    TOUCH_OFFSET_PX = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_MM, 10, (activity.getResources().getDisplayMetrics()));

    bindButtonListeners();
    setupTouchListener();

    // The full display height is captured once and serves as the reference against which the
    // visible window height is compared.
    screenHeight = (float) activity.getWindowManager().getDefaultDisplay().getHeight();
    keyboardVisible = false;

    keyboardLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
      @Override
      public void onGlobalLayout() {
        // Detect keyboard appearance
        Rect r = new Rect();
        hostActivity.getWindow().getDecorView().getWindowVisibleDisplayFrame(r);
        float screenHeight = MarkPanelView.this.screenHeight;
        // The keyboard height is the display height minus the visible frame height; with a 1920 px
        // display and a 1100 px visible frame it is 820, above the 640 threshold, so the keyboard
        // counts as shown.
        float keyboardHeight = (int) (screenHeight - (r.bottom - r.top));
        boolean keyboardVisibleNow = (keyboardHeight > screenHeight / 3.0f); // keyboard appears if height > 1/3 of screen

        // Adjust editor position based on keyboard visibility
        if ((keyboardVisible && !keyboardVisibleNow) || (!keyboardVisible && keyboardVisibleNow)) {
          // Keyboard visibility changed
          keyboardVisible = keyboardVisibleNow;
          // Only an annotation that is being edited has its editor moved; with none selected the
          // state flip is recorded and nothing else changes.
          if (markView.bottomMarks != null) {
            MeasureItem.HitBox rc = markView.bottomMarks.getBounds();
            // When the keyboard hides, the editor goes back to the annotation's own bounds.
            if (!keyboardVisibleNow) {
              annotationEditor.setX(rc.x);
              annotationEditor.setY(rc.y);
            } else {
              // When the keyboard shows and the annotation top lies within 80 px of the visible
              // bottom, the editor is lifted above the keyboard; with the numbers above it goes to
              // 1920 - 820 - 150 = 950.
              if (rc.y > (r.bottom - r.top) - 80) {
                annotationEditor.setY(MarkPanelView.this.screenHeight - keyboardHeight - 150);
              }
            }
          }
        }
      }
    };
    // The listener is attached to the decor view's tree so it sees every layout pass of the whole
    // window, including the resize caused by the soft keyboard.
    activity.getWindow().getDecorView().getViewTreeObserver().addOnGlobalLayoutListener(keyboardLayoutListener);
  }

  public void bindButtonListeners() {
    confirmButton.setOnClickListener(this);
    alternateButton.setOnClickListener(this);
    closeEditorButton.setOnClickListener(this);
    nextButton.setOnClickListener(this);
    prevButton.setOnClickListener(this);
    markMenuButton.setOnClickListener(this);
    moveUpButton.setOnClickListener(this);
    moveDownButton.setOnClickListener(this);
  }

  public void setupTouchListener() {
    touchView.setOnTouchListener(new View.OnTouchListener() {
      @Override
      public boolean onTouch(View v, MotionEvent event) {
        // Masking with 0xFF strips the pointer index bits, so ACTION_POINTER_DOWN and
        // ACTION_POINTER_UP match for any finger.
        int mode = event.getAction() & 0x00FF;
        switch (mode) {
          case MotionEvent.ACTION_DOWN:
            Message msg = new Message();
            int[] location = new int[2];
            touchView.getLocationOnScreen(location);

            // The half is chosen from touchView's own left edge on screen, not from the touch
            // position, so every touch on one panel reports the same half.
            if (location[0] >= screenView.getWidth() / 2) {
              msg.what = MSG_TOUCH_RIGHT_HALF;
            } else {
              msg.what = MSG_TOUCH_LEFT_HALF;
            }
            messageHandler.sendMessage(msg);
            touchStartX = event.getX();
            touchStartY = event.getY();
            // A new gesture resets the pointer count to one; the second finger increments it, and
            // pinch points are captured only when it reaches exactly two.
            pointerCount = 1;
            break;
          case MotionEvent.ACTION_POINTER_DOWN:
            pointerCount++;
            if (pointerCount == 2) {
              firstPointerX = event.getX(0);
              firstPointerY = event.getY(0);
              secondPointerX = event.getX(1);
              secondPointerY = event.getY(1);
              // Euclidean distance between the two fingers, e.g. pointers at (100,100) and
              // (400,500) give 500.
              pinchDistance = (float) Math.sqrt(Math.pow(secondPointerX - firstPointerX, 2) + Math.pow(secondPointerY - firstPointerY, 2));
            }
            break;
          case MotionEvent.ACTION_POINTER_UP:
            pointerCount--;
            break;
          case MotionEvent.ACTION_UP:
            // A gesture whose horizontal movement exceeds its vertical movement posts a swipe by
            // the sign of deltaX, however small the movement is; the start point and count are
            // then reset to zero.
            float deltaX = event.getX() - touchStartX;
            float deltaY = event.getY() - touchStartY;
            if (Math.abs(deltaX) > Math.abs(deltaY)) {
              if (deltaX > 0) {
                Message msg2 = new Message();
                msg2.what = MSG_SWIPE_RIGHT;
                messageHandler.sendMessage(msg2);
              } else {
                Message msg2 = new Message();
                msg2.what = MSG_SWIPE_LEFT;
                messageHandler.sendMessage(msg2);
              }
            }
            touchStartX = 0;
            touchStartY = 0;
            pointerCount = 0;
            break;
        }

        // Returning false lets touchView's own touch handling see the event as well.
        return false;
      }

    });

    // Making touchView clickable means its own handling accepts the down event, so later move and
    // up events of the gesture keep reaching this listener.
    touchView.setClickable(true);
    touchView.setLongClickable(true);
  }

  /**
   * Set when a dashed measurement is drawn by dragging or a selected dashed measurement is
   * touched; cleared when the tagged item is replaced, deleted or the layer is cleared.
   */
  public boolean markMoved = false;

  //新点是否接近已存点组中的某个点。
  public final boolean isNearAnyPoint(ArrayList<PointF> points, PointF newPoint) {
    // Only points closer than 50 px can replace the 10000 start value, and the result is true only
    // if the nearest is under 20 px; points at 15 and 30 px give true, while an empty list or all
    // points at 20 px or more give false.
    float smallDist = 10000;
    for (int i = 0; i < points.size(); i++) {
      PointF point = points.get(i);
      float dist = (float) Math.sqrt((point.x - newPoint.x) * (point.x - newPoint.x) + (point.y - newPoint.y) * (point.y - newPoint.y));
      if (dist < 50 && dist < smallDist) {
        smallDist = dist;
      }
    }
    return smallDist < 20;
  }

  /**
   * Time of the last handled down or move event, used to handle move events at most once every 20
   * ms.
   */
  public long lastMoveTime = 0;
  public boolean touchHeld = false;
  public boolean touchMoved = false;

  /**
   * 提交注释编辑框中的文本。
   */
  public void commitAnnotation() {
    // Does nothing when no annotation is being edited; otherwise copies the editor's text into the
    // annotation before update so the item is refreshed with the final text.
    if (markView.bottomMarks != null) {
      String contents = annotationEditor.getText().toString();
      markView.bottomMarks.setText(contents);

      markView.bottomMarks.update();

      int width = annotationEditor.getWidth();
      int height = annotationEditor.getHeight();
      // The annotation takes the editor's on-screen width, height and text size so the committed
      // text is drawn at the size it was typed in.
      MeasureItem.HitBox rc = markView.bottomMarks.getBounds();
      rc.width = width;
      rc.height = height;
      markView.bottomMarks.setBounds(rc);
      float textSize = annotationEditor.getTextSize();
      markView.bottomMarks.setTextSize(textSize);

      // Clearing the editing slot makes later calls no-ops until another annotation is opened, and
      // the editor is emptied so its text does not carry over to the next annotation.
      markView.bottomMarks = null;
      annotationEditor.setText("");

      annotationEditor.setVisibility(View.INVISIBLE);
      markMenuButton.setVisibility(View.INVISIBLE);
    }
  }

  @Override
  public boolean hasOverlay() {
    return true;
  }

  /**
   * 控制工具栏的显示与隐藏。
   * @param visible 是否显示
   */
  public void setToolbarVisible(boolean visible) {
    // Hiding the toolbar also hides the two move buttons, but showing it leaves them as they are;
    // onBiopsyChanged decides whether they appear.
    if (visible) {
      toolbarLayout.setVisibility(View.VISIBLE);
    } else {
      toolbarLayout.setVisibility(View.INVISIBLE);
      moveUpButton.setVisibility(View.INVISIBLE);
      moveDownButton.setVisibility(View.INVISIBLE);
    }
  }

  /**
   * 更新活检结果标签。
   */
  public void updateLabels() {
    // The pattern keeps one decimal, e.g. a depth of 12.345 is shown as "12.3mm"; the angle is
    // appended unformatted.
    NumberFormat df1 = new DecimalFormat("##0.0");
    // Mode 1 shows distance and angle, mode 2 shows the Y and X distances and a length, and any
    // other mode hides all three labels and the toolbar.
    if (USBiopsyView.biopsyMode == 1) {

      primaryLabel.setText(MyApplication.getAppContextAlt().getResources().getString(AppResources.StringIds.labelDistance) + "：" + df1.format(USBiopsyView.singleResult.depthMm) + "mm");
      angleLabel.setText(MyApplication.getAppContextAlt().getResources().getString(AppResources.StringIds.labelAngle) + USBiopsyView.singleResult.angleDeg + "°");

      primaryLabel.setVisibility(View.VISIBLE);
      secondaryLabel.setVisibility(View.INVISIBLE);
      angleLabel.setVisibility(View.VISIBLE);
      angleLabel.invalidate();
      setToolbarVisible(true);
    } else if (USBiopsyView.biopsyMode == 2) {
      // In mode 2 all three labels are used, so secondaryLabel becomes visible as well.
      primaryLabel.setText(MyApplication.getAppContextAlt().getResources().getString(AppResources.StringIds.labelDistance) + "Y：" + df1.format(USBiopsyView.doubleResult.yMm) + "mm");
      secondaryLabel.setText(MyApplication.getAppContextAlt().getResources().getString(AppResources.StringIds.labelDistance) + "X：" + df1.format(USBiopsyView.doubleResult.xMm) + "mm");
      angleLabel.setText(MyApplication.getAppContextAlt().getResources().getString(AppResources.StringIds.labelLength) + df1.format(USBiopsyView.doubleResult.lengthMm) + "mm");

      primaryLabel.setVisibility(View.VISIBLE);
      secondaryLabel.setVisibility(View.VISIBLE);
      angleLabel.setVisibility(View.VISIBLE);
      setToolbarVisible(true);
    } else {
      // Reached when neither biopsy mode is set, e.g. after the mode returns to zero.
      primaryLabel.setVisibility(View.INVISIBLE);
      secondaryLabel.setVisibility(View.INVISIBLE);
      angleLabel.setVisibility(View.INVISIBLE);
      setToolbarVisible(false);
    }
  }

  @Override
  public void onClick(View v) {
    // While a biopsy is active the buttons drive biopsyView actions and refresh the labels; each
    // button also matches an alternate id.
    if (biopsyActive) {//活检模式下的点击事件。
      if (v.getId() == AppResources.ViewIds.confirmButton ||
          v.getId() == AppResources.ViewIds.confirmButtonAlt
      ) {
        biopsyView.performAction(0);
        updateLabels();
      } else if (v.getId() == AppResources.ViewIds.alternateButton ||
          v.getId() == AppResources.ViewIds.alternateButtonAlt
      ) {
        // The alternate and next buttons send different action codes in mode 2 than in mode 1.
        if (USBiopsyView.biopsyMode == 2) {
          biopsyView.performAction(5);
          updateLabels();
        } else {
          biopsyView.performAction(2);
          updateLabels();
        }
      } else if (v.getId() == AppResources.ViewIds.closeEditorButton ||
          v.getId() == AppResources.ViewIds.closeEditorButtonAlt
      ) {
        // Closing leaves biopsy mode: the labels and toolbar are hidden, and later clicks fall
        // through to the measurement branch.
        biopsyActive = false;
        angleLabel.setVisibility(View.INVISIBLE);
        primaryLabel.setVisibility(View.INVISIBLE);
        secondaryLabel.setVisibility(View.INVISIBLE);
        setToolbarVisible(false);
      } else if (v.getId() == AppResources.ViewIds.nextButton ||
          v.getId() == AppResources.ViewIds.nextButtonAlt
      ) {
        if (USBiopsyView.biopsyMode == 2) {
          biopsyView.performAction(4);
          updateLabels();
        } else {
          biopsyView.performAction(3);
          updateLabels();
        }
      } else if (v.getId() == AppResources.ViewIds.prevButton ||
          v.getId() == AppResources.ViewIds.prevButtonAlt
      ) {
        biopsyView.performAction(1);
        updateLabels();
      } else if (v.getId() == AppResources.ViewIds.moveUpButton ||
          v.getId() == AppResources.ViewIds.moveUpButtonAlt
      ) {
        biopsyView.performAction(3);
        updateLabels();
      } else if (v.getId() == AppResources.ViewIds.moveDownButton ||
          v.getId() == AppResources.ViewIds.moveDownButtonAlt
      ) {
        biopsyView.performAction(2);
        updateLabels();
      }

    } else {
      // Without a biopsy the four direction buttons nudge the selected handle of the selected
      // measurement by 2 px: confirm moves it up, alternate left, next right and prev down.
      if (v.getId() == AppResources.ViewIds.confirmButton ||
          v.getId() == AppResources.ViewIds.confirmButtonAlt ||
          v.getId() == AppResources.ViewIds.confirmButtonAlt2 ||
          v.getId() == AppResources.ViewIds.confirmButtonAlt3
      ) {
        MeasureItem measure = markView.bottomLabels;
        if (measure != null) {
          MeasureItem.Handle handle = measure.getSelectedHandle();
          if (handle != null) {
            // Screen y grows downward, so subtracting 2 moves the handle up; nothing happens when
            // no measurement or no handle is selected.
            handle.y -= 2;
            markView.invalidate();
          }
        }
      } else if (v.getId() == AppResources.ViewIds.alternateButton ||
          v.getId() == AppResources.ViewIds.alternateButtonAlt ||
          v.getId() == AppResources.ViewIds.alternateButtonAlt2 ||
          v.getId() == AppResources.ViewIds.alternateButtonAlt3
      ) {
        MeasureItem measure = markView.bottomLabels;
        if (measure != null) {
          MeasureItem.Handle handle = measure.getSelectedHandle();
          if (handle != null) {
            handle.x -= 2;
            markView.invalidate();
          }
        }
      } else if (v.getId() == AppResources.ViewIds.closeEditorButton ||
          v.getId() == AppResources.ViewIds.closeEditorButtonAlt ||
          v.getId() == AppResources.ViewIds.closeEditorButtonAlt2 ||
          v.getId() == AppResources.ViewIds.closeEditorButtonAlt3
      ) {
        // The close button finalizes the selected measurement with update, deselects it and hides
        // the toolbar.
        GraphicItem measure = markView.bottomLabels;
        if (measure != null) {
          measure.update();
          markView.bottomLabels = null;
          setToolbarVisible(false);
          markView.invalidate();
        }
      } else if (v.getId() == AppResources.ViewIds.nextButton ||
          v.getId() == AppResources.ViewIds.nextButtonAlt ||
          v.getId() == AppResources.ViewIds.nextButtonAlt2 ||
          v.getId() == AppResources.ViewIds.nextButtonAlt3
      ) {
        MeasureItem measure = markView.bottomLabels;
        if (measure != null) {
          MeasureItem.Handle handle = measure.getSelectedHandle();
          if (handle != null) {
            handle.x += 2;
            markView.invalidate();
          }
        }
      } else if (v.getId() == AppResources.ViewIds.prevButton ||
          v.getId() == AppResources.ViewIds.prevButtonAlt ||
          v.getId() == AppResources.ViewIds.prevButtonAlt2 ||
          v.getId() == AppResources.ViewIds.prevButtonAlt3
      ) {
        MeasureItem measure = markView.bottomLabels;
        if (measure != null) {
          MeasureItem.Handle handle = measure.getSelectedHandle();
          if (handle != null) {
            handle.y += 2;
            markView.invalidate();
          }
        }
      } else if (v.getId() == AppResources.ViewIds.markMenuButton ||
          v.getId() == AppResources.ViewIds.markMenuButtonAlt ||
          v.getId() == AppResources.ViewIds.markMenuButtonAlt2 ||
          v.getId() == AppResources.ViewIds.markMenuButtonAlt3
      ) {
        // The menu button deletes the selected measurement, or when none is selected, the
        // annotation being edited.
        MeasureItem measure = markView.bottomLabels;
        if (measure != null) {
          markView.renderer.removeItem(measure);
          markView.bottomLabels = null;
          markMenuButton.setVisibility(View.INVISIBLE);
          markView.invalidate();
          toolbarLayout.setVisibility(View.INVISIBLE);
          // If the deleted measurement had been marked as moved, the layer's tagged flag is
          // cleared so a later dashed measurement is not treated as replacing it.
          if (markMoved) {
            markView.renderer.hasTagged = false;
            markMoved = false;
          }
          if (overlayListener != null) {
            overlayListener.onItemRemoved();
          }
        } else if (markView.bottomMarks != null) {
          // Deleting an annotation also hides its editor and the menu button.
          markView.renderer.removeItem(markView.bottomMarks);
          annotationEditor.setVisibility(View.INVISIBLE);
          markMenuButton.setVisibility(View.INVISIBLE);
          markView.invalidate();
        }
      }
    }
  }

  public TextView primaryLabel;
  public TextView secondaryLabel;
  public TextView angleLabel;
  public USImageButton confirmButton;
  public USImageButton alternateButton;
  public ImageButton closeEditorButton;
  public USImageButton nextButton;
  public USImageButton prevButton;
  public USImageButton moveUpButton;
  public USImageButton moveDownButton;
  public EditText annotationEditor;
  /**
   * True while a biopsy mode is on; it routes button clicks to biopsyView and makes the mark layer
   * ignore touches.
   */
  public boolean biopsyActive = false;

  @Override
  public void setBiopsyRevert(boolean isRevert) {
    // Both biopsy setters do nothing until biopsyView has been looked up.
    if (biopsyView == null) {
      return;
    }
    biopsyView.setRevert(isRevert);
  }

  @Override
  public void setBiopsyRight(boolean biopsyRight) {
    if (biopsyView == null) {
      return;
    }
    biopsyView.setBiopsyR(biopsyRight);
  }

  @Override
  public void onPlaybackChanged(boolean isRevert) {
    super.onPlaybackChanged(isRevert);
    // Each playback change restarts the ticker, counting up when isRevert is true and down
    // otherwise.
    startCountdown(isRevert);
  }

  @Override
  public void setMarkLayer(MarkLayer layer) {
    // Switching layers clears all four selection slots so none still points at an item of the
    // previous layer.
    markView.renderer = layer;

    markView.topLabels = null;
    markView.bottomLabels = null;
    markView.topMarks = null;
    markView.bottomMarks = null;
  }

  @Override
  public void onModeChanged(int mode) {
    super.onModeChanged(mode);
    // Mode 1 only resets markMoved; every other mode leaves biopsy and hides its labels and
    // toolbar, guarded by angleLabel so a call before inflation is skipped.
    if (mode == 1) {
      if (markView != null) {
        markMoved = false;
      }
    } else if (angleLabel != null) {
      biopsyActive = false;
      angleLabel.setVisibility(View.INVISIBLE);
      primaryLabel.setVisibility(View.INVISIBLE);
      secondaryLabel.setVisibility(View.INVISIBLE);
      setToolbarVisible(false);
    }
  }

  public void initHooks() {
  }

  @Override
  public void onFrame(ReportBundle result) {
    // Frames arriving before touchView is laid out, when its width is still 0, are dropped.
    if (touchView == null || touchView.getWidth() == 0) {
      return;
    }
    // The bundle is stored before the header checks, so it is kept even for a frame that is not
    // drawn.
    reportBundle = result;
    Message2 msg = result.header;
    if (msg == null || msg.data == null) {
      return;
    }
    // Frames are drawn only when scanResult accepts the current touchView size.
    if (!scanResult.fitsSize(touchView.getWidth(), touchView.getHeight())) {
      return;
    }

    touchView.applyFrame(result, scanResult, BaseImageView2.biopsyRight, BaseImageView2.biopsyRevert);
    Bitmap original = scanResult.getFrameBitmap();
    float originalWidth = original.getWidth();
    float originalHeight = original.getHeight();
    float imageWidth = imageView.getWidth();
    float imageHeight = imageView.getHeight();
    // The frame is scaled separately on each axis to fill the image view, e.g. 640x480 into
    // 1280x960 gives 2 and 2; the step is skipped while the image view has no size.
    if (imageHeight > 0 && imageWidth > 0) {
      Matrix matrix = new Matrix();
      matrix.setScale(imageWidth / originalWidth, imageHeight / originalHeight);
      Bitmap sized = Bitmap.createBitmap(original, 0, 0, original.getWidth(),
          original.getHeight(), matrix, true);
      imageView.setImageBitmap(sized);

    }

    // The mark renderer is replaced only when the bundle carries a layer.
    if (reportBundle.body != null) {
      markView.setRenderer(reportBundle.body);
    }
    // The biopsy view gets the current direction and revert flags before the new scan header is
    // bound.
    if (biopsyView != null) {
      biopsyView.setBiopsyR(BaseImageView2.biopsyRight);
      biopsyView.setRevert(BaseImageView2.biopsyRevert);
      biopsyView.bindScan(msg);
    }
  }

  /**
   * 清空当前标记并隐藏标注编辑工具。
   */
  @Override
  public void clearSelection() {
    // Clearing all items, committing any open annotation and resetting the tagged and moved flags
    // happens only when a layer is set.
    if (markView.renderer != null) {
      markView.renderer.clearItems();
      commitAnnotation();
      markView.invalidate();
      markView.renderer.hasTagged = false;
      markMoved = false;
      setToolbarVisible(false);
    }
  }

  /**
   * 添加并选中一个标记对象，并为标记图层设置触摸处理。
   */
  @Override
  @SuppressLint("ClickableViewAccessibility")
  public void onMarkAdded(GraphicItem item) {
    // Adding a mark ends any active biopsy first, hiding its labels and toolbar.
    if (biopsyActive) {
      //如果正在活检，则要从活检中跳出
      biopsyActive = false;
      angleLabel.setVisibility(View.INVISIBLE);
      primaryLabel.setVisibility(View.INVISIBLE);
      secondaryLabel.setVisibility(View.INVISIBLE);
      setToolbarVisible(false);

    }
    if (markView != null) {
      if (!biopsyActive) {
        setToolbarVisible(false);
      }
      markMenuButton.setVisibility(View.INVISIBLE);
      annotationEditor.setVisibility(View.INVISIBLE);


      // Nothing is added while a text annotation is still waiting to be placed.
      if (markView.topMarks == null) {
        if (markView.bottomMarks != null) {
          commitAnnotation();
        }
        // A new item starts only when no measurement is being built; otherwise only a
        // VolumeMeasure is added, further below.
        if (markView.topLabels == null) {
          //测量对象最多四个
          if (item.getType() == 1) {
            // With four type-1 items already present a toast is shown and the item is not added.
            if (markView.renderer.countItems(1) >= 4) {
              Toast.makeText(hostActivity, hostActivity.getString(AppResources.StringIds.toastMaxMarksReached), Toast.LENGTH_SHORT).show();
              return;
            }

          }

          //已有的同类对象被新的替换
          if (item.getType() == 1) {
            // A dashed measurement replaces the tagged one and a numeric measurement replaces the
            // highlighted one, so each kind appears at most once while its flag is set.
            if (markView.renderer.hasTagged && ((MeasureItem) item).isDashed()) {
              if (markView.renderer.findTagged() != null) {
                markView.renderer.removeItem(markView.renderer.findTagged());
                markView.renderer.hasTagged = false;
                markMoved = false;
              }
            }
            if (markView.renderer.hasHighlighted && ((MeasureItem) item).isNumeric()) {
              if (markView.renderer.findHighlighted() != null) {
                markView.renderer.removeItem(markView.renderer.findHighlighted());
                markView.renderer.hasHighlighted = false;
              }
            }
          }
          // The layer is refreshed before the new item is added and the mark view is made visible.
          markView.renderer.update();
          markView.renderer.addItem(item);
          markView.setVisibility(View.VISIBLE);

          if (item.getType() == 1) {
            MeasureItem currentMeasure = (MeasureItem) item;
            // The measurement takes the frame's scale and the current lock request so its values
            // match the displayed image.
            currentMeasure.setScale2(scanResult.getScale());
            currentMeasure.setLocked(this.lockRequested);
            // A dashed measurement becomes the one being built and gets style 4 for both its live
            // and complete bitmaps; this path assumes dashed measurements are AreaMeasureTool
            // items, as later casts require.
            if (currentMeasure.isDashed()) {
              markView.topLabels = currentMeasure;
              Bitmap liveBmp = USMarkView.getBitmap(4, false);
              Bitmap completeBmp = USMarkView.getBitmap(4, false);
              markView.topLabels.onBitmapChanged(liveBmp, completeBmp);

            } else {
              // Other measurements get the live and complete bitmaps of their own mark style.
              currentMeasure.onBitmapChanged(USMarkView.getBitmap(currentMeasure.getMarkStyle(), false), USMarkView.getBitmap(currentMeasure.getMarkStyle(), true));
            }

            markView.bottomLabels = null;
          } else if (item.getType() == 2) {
            // Type 2 items are TextAnnotation objects; the new one starts editing and waits for a
            // touch that places it.
            markView.topMarks = (TextAnnotation) item;
            markView.topMarks.startEditing();
            markView.bottomMarks = null;
          }
          markView.invalidate();
          if (item.getType() == 1) {

            // A closed-path measurement is finished as soon as it is added, so it is not kept as
            // the one being built, and the method returns before a new touch listener is
            // installed, leaving any earlier one in place.
            if (((MeasureItem) item).isClosedPath()) {
              markView.topLabels = null;//不能再加点
              return;
            }
          }
          //标记图层监听触摸事件
          markView.setClickable(true);
          // Each added item installs a fresh listener, replacing the previous one on the mark
          // layer.
          markView.setOnTouchListener(new View.OnTouchListener() {
            public float downY;

            //活检模式下忽略所有触摸
            public boolean ignoreTouch(View v, MotionEvent event) {
              return false;
            }

            public boolean handleTouch(View v, MotionEvent event) {
              float x = event.getX();
              float y = event.getY();
              PointF hitPoint = new PointF(x, y);
              // The offset point lies 0.7 of TOUCH_OFFSET_PX, about 7 mm, up and to the left of
              // the finger, the same shift used when dragging handles.
              PointF hitPoint2 = new PointF((float) (x - TOUCH_OFFSET_PX * 0.7), (float) (y - TOUCH_OFFSET_PX * 0.7));

              int eventAction = event.getAction();
              switch (eventAction) {
                case MotionEvent.ACTION_DOWN:
                  touchHeld = true;
                  downY = event.getY();
                  // First case: a pending annotation is dropped at the touch point, clamped so the
                  // editor stays inside the layout.
                  if (markView.topMarks != null
                      && !markView.topMarks.isComplete()) {
                    //放下文字标注，编辑框不能超出布局
                    float newY = y;
                    float newX = x;
                    // With a 1000 px tall layout and a 100 px editor, y is capped at 900.
                    if (y > rootLayout.getHeight() - annotationEditor.getHeight()) {
                      newY = rootLayout.getHeight()
                          - annotationEditor.getHeight();
                    }
                    // x keeps 80 px clear at the right edge, where the menu button is placed
                    // beside the annotation's bounds.
                    if (x > rootLayout.getWidth() - annotationEditor.getWidth() - 80) {
                      newX = rootLayout.getWidth()
                          - annotationEditor.getWidth() - 80;
                    }
                    // The initial box is as wide as the editor and 50 px tall; its real height is
                    // read back from the editor further below.
                    MeasureItem.HitBox newArea = new MeasureItem.HitBox(
                        newX, newY, annotationEditor.getWidth(), 50);
                    float textSize = annotationEditor.getTextSize();
                    markView.topMarks.setTextSize(textSize);
                    markView.topMarks.setBounds(newArea);
                    markView.invalidate();
                    // Once placed, the annotation moves from the pending slot to the editing slot,
                    // so the editor opens for it in this same touch.
                    if (markView.topMarks.isComplete()) {
                      markView.bottomMarks = markView.topMarks;
                      markView.topMarks = null;
                    }
                  } else if (markView.topLabels != null
                      && !markView.topLabels.isComplete()) {
                    // Second case: a measurement is being built; a dashed one only records the
                    // start point, and its drag adds the rest.
                    if (markView.topLabels.isDashed()) {
                      markView.topLabels.addPoint(hitPoint);
                    } else {
                      // Other measurements take one raw point per tap and leave the building slot
                      // once complete; the item under the offset point is then selected.
                      markView.topLabels.addPoint(hitPoint);
                      markView.invalidate();
                      if (markView.topLabels.isComplete()) {
                        markView.topLabels = null;
                      }
                      //Already in edit mode: find the selected item.
                      GraphicItem selected = markView.renderer.hitTest(hitPoint2);
                      if (selected != null && selected.getType() == 1) {
                        markView.bottomLabels = ((MeasureItem) selected);
                      }

                    }
                  } else {


                    // Third case: hit-test the raw point and select what is found, clearing the
                    // previous measurement and arrow selection first.
                    markView.renderer.update();
                    markView.bottomLabels = null;
                    markView.rightScale = null;
                    // Type 1 is selected as a measurement, type 2 opens the annotation editor
                    // after committing any open one, and type 3 is selected as an arrow line.
                    GraphicItem selected = markView.renderer.hitTest(hitPoint);


                    if (selected != null) {

                      if (selected.getType() == 1) {
                        markView.bottomLabels = ((MeasureItem) selected);
                      } else if (selected.getType() == 2) {
                        commitAnnotation();
                        //打开编辑框
                        markView.bottomMarks = ((TextAnnotation) selected);
                      } else if (selected.getType() == 3) {
                        markView.rightScale = ((ArrowLine) selected);
                      }
                    } else {
                      //点到空处：提交编辑框并且隐藏
                      if (markMoved) {
                        // After a dashed measurement was moved, a tap within 20 px of one of its
                        // points reselects it by hit-testing 5 px inside its hit area's corner;
                        // this assumes the tagged item is an AreaMeasureTool.
                        AreaMeasureTool vacantResult = (AreaMeasureTool) markView.renderer.findTagged();
                        GraphicItem reselected = null;
                        if (vacantResult != null && isNearAnyPoint(vacantResult.getPoints(), hitPoint)) {
                          reselected = markView.renderer.hitTest(new PointF(vacantResult.getHitArea().x + 5, vacantResult.getHitArea().y + 5));
                        }
                        // A miss deselects the measurement unless the reselect above found a
                        // type-1 item, and any open annotation is committed.
                        markView.bottomLabels = (reselected != null && reselected.getType() == 1) ? (MeasureItem) reselected : null;
                        commitAnnotation();
                      } else {
                        markView.bottomLabels = null;
                        commitAnnotation();
                      }
                    }
                  }
                  //操作菜单
                  if (markView.bottomLabels != null) {
                    // The menu button sits 40 px in from the right edge and 10 px below the top of
                    // a selected measurement; selecting a dashed one sets markMoved.
                    if (markView.bottomLabels.isSelected()) {
                      markMenuButton.setX(markView.bottomLabels.getHitArea().x + markView.bottomLabels.getHitArea().width - 40);
                      markMenuButton.setY(markView.bottomLabels.getHitArea().y + 10);
                      markMenuButton.setVisibility(View.VISIBLE);
                      if (markView.bottomLabels.isDashed()) {
                        markMoved = true;
                      }
                    }
                  } else if (markView.bottomMarks != null) {
                    // For an annotation being edited, the menu button sits at its top-right
                    // corner.
                    markMenuButton.setX(markView.bottomMarks.getBounds().x + markView.bottomMarks.getBounds().width);
                    markMenuButton.setY(markView.bottomMarks.getBounds().y);
                    markMenuButton.setVisibility(View.VISIBLE);
                  } else {
                    markMenuButton.setVisibility(View.INVISIBLE);
                  }
                  markView.invalidate();
                  // The layer stays clickable while an arrow line or measurement is selected, or
                  // while a measurement is still being built unless it is a dashed one already
                  // closed; otherwise it is made non-clickable and declines the rest of the
                  // gesture.
                  if (markView.rightScale != null) {
                    markView.setClickable(true);
                  } else if (markView.bottomLabels != null) {
                    markView.setClickable(true);
                    setToolbarVisible(true);
                  } else {
                    setToolbarVisible(false);
                    // The toolbar is shown only for a selected measurement.
                    if (markView.topLabels != null) {
                      if (markView.topLabels.isDashed() && ((AreaMeasureTool) (markView.topLabels)).isClosed()) {
                        markView.setClickable(false);
                      }
                    } else {
                      markView.setClickable(false);
                    }
                  }
                  if (markView.bottomMarks != null) {
                    // The editor is laid over the annotation, and the annotation's height is
                    // updated from the editor because the editor's real height can change.
                    MeasureItem.HitBox rc = markView.bottomMarks.getBounds();
                    annotationEditor.setX(rc.x);
                    annotationEditor.setY(rc.y);
                    annotationEditor.setWidth((int) rc.width);
                    rc.height = annotationEditor.getHeight(); //编辑框的真实高度可以变化
                    markView.bottomMarks.setBounds(rc);
                    String contents = markView.bottomMarks.getText();
                    if (contents != null && contents.length() > 0) {
                      annotationEditor.setText(contents);
                    }
                    annotationEditor.setVisibility(View.VISIBLE);
                  }

                  lastMoveTime = System.currentTimeMillis();
                  break;
                case MotionEvent.ACTION_MOVE:
                  long moveTime = System.currentTimeMillis();
                  // Move events are handled only when more than 20 ms have passed since the last
                  // handled down or move event.
                  if (moveTime - lastMoveTime > 20) {
                    // While a dashed measurement is being drawn, each move adds the raw finger
                    // point, with no offset, and marks it as moved.
                    if (markView.topLabels != null && markView.topLabels.isDashed()) {
                      PointF hitPoint2x = new PointF(event.getX(), event.getY());
                      markView.topLabels.addPoint(hitPoint2x);
                      markView.invalidate();
                      markMoved = true;
                    } else {
                      // Otherwise the selected measurement's handle follows the finger at the 7 mm
                      // offset, or the selected arrow line's handle does when no measurement is
                      // selected.
                      if (markView.bottomLabels != null) {
                        touchHeld = false;
                        if (AppSettings.isMeasureLarge()) {
                          markView.bottomLabels.setHandlePosition((float) (event.getX() - TOUCH_OFFSET_PX * 0.7), (float) (event.getY() - TOUCH_OFFSET_PX * 0.7));
                          // In large-measure mode a capture of touchView is cropped near the
                          // offset point, shifted up and left by a further quarter of
                          // TOUCH_OFFSET_PX, magnified and stored on the measurement.
                          Bitmap previewBitmap1 = BitmapUtil.captureView(touchView);
                          Bitmap previewBitmap2 = BitmapUtil.crop(previewBitmap1, event.getX() - TOUCH_OFFSET_PX * 0.7f - TOUCH_OFFSET_PX * 0.25f, event.getY() - 0.7f * TOUCH_OFFSET_PX - TOUCH_OFFSET_PX * 0.25f);

                          Bitmap previewBitmap3 = BitmapUtil.magnify(previewBitmap2);
                          markView.bottomLabels.bitmap = previewBitmap3;
                        } else {
                          markView.bottomLabels.setHandlePosition((float) (event.getX() - TOUCH_OFFSET_PX * 0.7), (float) (event.getY() - TOUCH_OFFSET_PX * 0.7));
                        }
                        // The overlay listener is told after every handle move.
                        if (overlayListener != null) {
                          overlayListener.onItemChanged(markView.bottomLabels);
                        }
                        markView.invalidate();
                      } else if (markView.rightScale != null) {
                        markView.rightScale.setHandlePosition((float) (event.getX() - TOUCH_OFFSET_PX * 0.7), (float) (event.getY() - TOUCH_OFFSET_PX * 0.7));
                        markView.invalidate();
                      }
                    }

                    lastMoveTime = System.currentTimeMillis();
                  }
                  break;

                case MotionEvent.ACTION_UP:
                  // Lifting the finger adds a final point to a dashed measurement, closes it and
                  // ends building, so the next touch selects instead of drawing.
                  if (markView.topLabels != null && markView.topLabels.isDashed()) {
                    PointF hitPoint2x = new PointF(event.getX(), event.getY());
                    markView.topLabels.addPoint(hitPoint2x);
                    AreaMeasureTool areaMeasure = (AreaMeasureTool) markView.topLabels;
                    areaMeasure.close();
                    markView.topLabels = null;
                  }
                  //取消局部放大
                  if (markView.bottomLabels != null) {
                    // The magnified preview is dropped on release so it is drawn only while
                    // dragging.
                    markView.bottomLabels.bitmap = null;
                    markView.invalidate();
                  }
                  touchHeld = false;
                  break;
              }
              // Returning false lets the layer's own handling decide, from its clickable state,
              // whether the gesture continues.
              return false;
            }

            @Override
            public boolean onTouch(View v, MotionEvent event) {
              // The soft keyboard is hidden on every touch event of the mark layer.
              InputMethodManager manager = (InputMethodManager) hostActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
              manager.hideSoftInputFromWindow(annotationEditor.getWindowToken(), 0);
              // While a biopsy is active, touches go to ignoreTouch, which acts on nothing and
              // returns false.
              if (biopsyActive) {
                return ignoreTouch(v, event);
              } else {
                return handleTouch(v, event);
              }
            }

          });
          // Returning here keeps the VolumeMeasure branch below from adding the item a second
          // time.
          return;
        }
        // Reached only when a measurement is being built; a VolumeMeasure is added to the layer
        // without being selected or getting a listener.
        if (item instanceof VolumeMeasure) {
          markView.renderer.addItem(item);
        }
      }
    }
  }

  @Override
  public void onMarkLayerReset(MarkLayer measureLayer) {
    int markWidth = markView.getWidth();
    int markHeight = markView.getHeight();
    // The shared box is 180 by 65 dp at the top right with 20 px margins; with a factor of 2 and a
    // 1080 px wide mark view it is 360 by 130 px at x = 700.
    float hitBoxWidth = MyApplication.getDipToPx() * 180;
    float hitBoxHeight = MyApplication.getDipToPx() * 65;
    MarkGroup.setSharedBounds(new MeasureItem.HitBox(markWidth - hitBoxWidth - 20, 20, hitBoxWidth, hitBoxHeight));
    markView.setRenderer(measureLayer);
    // The toolbar stays visible during a biopsy; the menu button and annotation editor are always
    // hidden on reset.
    if (!biopsyActive) {
      setToolbarVisible(false);
    }
    markMenuButton.setVisibility(View.INVISIBLE);
    annotationEditor.setVisibility(View.INVISIBLE);
  }

  @Override
  public void onBiopsyChanged(int mode) {
    if (biopsyView != null) {
      biopsyView.setBiopsy(mode);
      biopsyView.invalidate();
      // Mode 1 hides the move buttons and mode 2 shows them, and both turn biopsy handling on;
      // other modes leave biopsyActive as it is.
      if (mode == 1) {

        moveUpButton.setVisibility(View.INVISIBLE);
        moveDownButton.setVisibility(View.INVISIBLE);
        biopsyActive = true;
      } else if (mode == 2) {

        moveUpButton.setVisibility(View.VISIBLE);
        moveDownButton.setVisibility(View.VISIBLE);
        biopsyActive = true;
      }
      // The labels are refreshed from USBiopsyView.biopsyMode, which hides them and the toolbar
      // when no biopsy mode applies.
      updateLabels();
    }
  }

}
