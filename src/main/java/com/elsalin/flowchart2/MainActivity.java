/*
 * Runs a chart editor around the Maze view. On start it loads the chart text from a private file
 * into the view, falling back to a bundled example, and wires two rows of toggle buttons. One row
 * handles whole-chart actions: editing the text, resetting the layout, exporting a PNG, showing
 * the readme and showing rewarded ads. The other row handles actions on the selected node, and
 * screen touches pan the chart or move, rotate or resize that node depending on the mode. The
 * view's content string and node list are the shared state. Node edits change mazeview.list, call
 * update_content and save the text, while whole-text edits set content and call initial_all to
 * rebuild the nodes. A banner ad is paired with a protect button whose visibility depends on a
 * next-day date kept in a second private file.
 */
package com.elsalin.flowchart2;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.text.InputType;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Serves as its own gesture listener, but all editing input arrives through the button handlers
 * and onTouchEvent.
 */
public class MainActivity extends AppCompatActivity implements GestureDetector.OnGestureListener {

    /**
     * The chart view whose fields (content, list, select, shift_x/shift_y) are read and written
     * directly by every handler below.
     */
    Maze mazeview;
    /**
     * Request code passed to requestPermissions and matched in onRequestPermissionsResult to
     * resume the PNG export.
     */
    int WRITE_EXTERNAL_STORAGE_REQUEST_CODE=123;
    /**
     * Position of the last touch event of any kind, so a MOVE in pan mode can shift the chart by
     * the finger's delta.
     */
    private float previousX;
    private float previousY;
    GestureDetector detector;
    private RewardedVideoAd AdMobrewardedVideoAd;

    /**
     * The toast currently shown, kept so showToast can cancel it before showing the next one.
     */
    Toast m_currentToast;
    /**
     * Decides whether the banner may be clicked again by comparing now with the day stored in
     * dates.txt after the last click-through.
     */
    public boolean ad_can_click(){
        Date date = new Date(System.currentTimeMillis());
        String dates="";
        SimpleDateFormat simpleformat1 = new SimpleDateFormat("yyyy_MM_dd");
        // A read failure leaves dates as the initial text, and the parse below then fails and
        // takes the catch branch.
        try{dates=loadFile("dates.txt");
        }catch (IOException e){e.printStackTrace();}

        try {
            // The stored text is a yyyy_MM_dd day, so date2 is midnight at the start of that day
            // in the default time zone. A click on day D stores D+1, so this returns false for the
            // rest of day D and true from the start of D+1.
            Date date2=simpleformat1.parse(dates);
            if(date.after(date2)){
                return true;
            }else{
                return false;
            }
        } catch (ParseException e) {
            // An unreadable or missing date means no click has been recorded, so clicking is
            // allowed.
            e.printStackTrace();
            return true;
        }
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // The orientation is locked to portrait, and the window pans instead of resizing when the
        // soft keyboard opens, so the chart view keeps its measured size.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        // The protect button is sized and shown or hidden by the ad listener below, according to
        // ad_can_click.
        Button protect = findViewById(R.id.adProtect);
        final AdView mAdView = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);
        // Runs after every layout pass and raises the banner's height to at least 100 pixels
        // whenever it measures smaller.
        mAdView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (mAdView.getHeight() < 100) {
                    ViewGroup.LayoutParams layoutParams = mAdView.getLayoutParams();
                    layoutParams.height = 100;
                    mAdView.setLayoutParams(layoutParams);
                }
            }
        });
        mAdView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                // Copies the loaded banner's width and height onto the protect button. The button
                // is then hidden, and shown again only while clicks are blocked for the day.
                ViewGroup.LayoutParams layoutParams = protect.getLayoutParams();
                layoutParams.width = mAdView.getWidth();
                layoutParams.height = mAdView.getHeight();
                protect.setLayoutParams(layoutParams);
                protect.setVisibility(View.GONE);
                if(!ad_can_click()){
                    protect.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onAdLeftApplication() {
                // A click that leaves the app blocks further clicks and stores tomorrow's date, so
                // ad_can_click turns true again from the start of the next calendar day.
                protect.setVisibility(View.VISIBLE);
                Calendar calendar = Calendar.getInstance();
                calendar.add(Calendar.DAY_OF_MONTH, 1);
                SimpleDateFormat simpleformat1 = new SimpleDateFormat("yyyy_MM_dd");
                try{saveFile("dates.txt",simpleformat1.format(calendar.getTime()));
                }catch (Exception e){e.printStackTrace();}
            }
        });

        // Looks up toggleButton1000 to toggleButton1007 by resource name and gives each the
        // whole-chart handler. Every case does the same thing.
        for(int button_no = 1000; button_no < 1008; button_no++){
            // getIdentifier resolves the id from the name at run time, so a layout without one of
            // these ids would make findViewById return null and the next line fail.
            ToggleButton toggleButton = findViewById(getResources().getIdentifier(
                    "toggleButton"+button_no, "id", getPackageName()));
            toggleButton.setOnClickListener(button_handler);
            switch (button_no){
                case 1000:
                    toggleButton.setVisibility(View.VISIBLE);
                    // Clearing the text and copying the cleared text into both the on and off
                    // labels keeps a toggle from showing a label when its checked state changes. A
                    // zero text size leaves the button to its background.
                    toggleButton.setText("");
                    toggleButton.setTextOn(toggleButton.getText());
                    toggleButton.setTextOff(toggleButton.getText());
                    toggleButton.setTextSize(0);
                    break;
                case 1001:
                    toggleButton.setVisibility(View.VISIBLE);
                    toggleButton.setText("");
                    toggleButton.setTextOn(toggleButton.getText());
                    toggleButton.setTextOff(toggleButton.getText());
                    toggleButton.setTextSize(0);
                    break;
                case 1002:
                    toggleButton.setVisibility(View.VISIBLE);
                    toggleButton.setText("");
                    toggleButton.setTextOn(toggleButton.getText());
                    toggleButton.setTextOff(toggleButton.getText());
                    toggleButton.setTextSize(0);
                    break;
                case 1003:
                    toggleButton.setVisibility(View.VISIBLE);
                    toggleButton.setText("");
                    toggleButton.setTextOn(toggleButton.getText());
                    toggleButton.setTextOff(toggleButton.getText());
                    toggleButton.setTextSize(0);
                    break;
                case 1004:
                    toggleButton.setVisibility(View.VISIBLE);
                    toggleButton.setText("");
                    toggleButton.setTextOn(toggleButton.getText());
                    toggleButton.setTextOff(toggleButton.getText());
                    toggleButton.setTextSize(0);
                    break;
                case 1005:
                    toggleButton.setVisibility(View.VISIBLE);
                    toggleButton.setText("");
                    toggleButton.setTextOn(toggleButton.getText());
                    toggleButton.setTextOff(toggleButton.getText());
                    toggleButton.setTextSize(0);
                    break;
                case 1006:
                    toggleButton.setVisibility(View.VISIBLE);
                    toggleButton.setText("");
                    toggleButton.setTextOn(toggleButton.getText());
                    toggleButton.setTextOff(toggleButton.getText());
                    toggleButton.setTextSize(0);
                    break;
                case 1007:
                    toggleButton.setVisibility(View.VISIBLE);
                    toggleButton.setText("");
                    toggleButton.setTextOn(toggleButton.getText());
                    toggleButton.setTextOff(toggleButton.getText());
                    toggleButton.setTextSize(0);
                    break;
            }
        }
        // The chart text has to be in content before initial_all builds the nodes from it. A
        // missing file on first run throws an IOException, and the bundled example chart is used
        // instead.
        mazeview = findViewById(R.id.maze);
        try{ mazeview.content=loadFile("心智圖.txt");
        }catch(IOException e){ mazeview.content=getResources().getString(R.string.example); e.printStackTrace();}
        mazeview.initial_all();
        mazeview.postInvalidate();
        // Same label-clearing set-up for toggleButton0 to toggleButton9, which get the per-node
        // handler.
        for(int button_no = 0; button_no < 10; button_no++){
            final ToggleButton toggleButton = findViewById(getResources().getIdentifier(
                    "toggleButton"+button_no, "id", getPackageName()));
            // button_handler and button_handler2 are field initialisers, so they already exist
            // when onCreate attaches them.
            toggleButton.setOnClickListener(button_handler2);
            switch (button_no){
                case 0:
                    toggleButton.setVisibility(View.VISIBLE);
                    toggleButton.setText("");
                    toggleButton.setTextOn(toggleButton.getText());
                    toggleButton.setTextOff(toggleButton.getText());
                    toggleButton.setTextSize(0);
                    break;
                case 1:
                    toggleButton.setVisibility(View.VISIBLE);
                    toggleButton.setText("");
                    toggleButton.setTextOn(toggleButton.getText());
                    toggleButton.setTextOff(toggleButton.getText());
                    toggleButton.setTextSize(0);
                    break;
                case 2:
                    toggleButton.setVisibility(View.VISIBLE);
                    toggleButton.setText("");
                    toggleButton.setTextOn(toggleButton.getText());
                    toggleButton.setTextOff(toggleButton.getText());
                    toggleButton.setTextSize(0);
                    break;
                case 3:
                    toggleButton.setVisibility(View.VISIBLE);
                    toggleButton.setText("");
                    toggleButton.setTextOn(toggleButton.getText());
                    toggleButton.setTextOff(toggleButton.getText());
                    toggleButton.setTextSize(0);
                    break;
                case 4:
                    toggleButton.setVisibility(View.VISIBLE);
                    toggleButton.setText("");
                    toggleButton.setTextOn(toggleButton.getText());
                    toggleButton.setTextOff(toggleButton.getText());
                    toggleButton.setTextSize(0);
                    break;
                case 5:
                    toggleButton.setVisibility(View.VISIBLE);
                    toggleButton.setText("");
                    toggleButton.setTextOn(toggleButton.getText());
                    toggleButton.setTextOff(toggleButton.getText());
                    toggleButton.setTextSize(0);
                    break;
                case 6:
                    toggleButton.setVisibility(View.VISIBLE);
                    toggleButton.setText("");
                    toggleButton.setTextOn(toggleButton.getText());
                    toggleButton.setTextOff(toggleButton.getText());
                    toggleButton.setTextSize(0);
                    break;
                case 7:
                    toggleButton.setVisibility(View.VISIBLE);
                    toggleButton.setText("");
                    toggleButton.setTextOn(toggleButton.getText());
                    toggleButton.setTextOff(toggleButton.getText());
                    toggleButton.setTextSize(0);
                    break;
                case 8:
                    toggleButton.setVisibility(View.VISIBLE);
                    toggleButton.setText("");
                    toggleButton.setTextOn(toggleButton.getText());
                    toggleButton.setTextOff(toggleButton.getText());
                    toggleButton.setTextSize(0);
                    break;
                case 9:
                    toggleButton.setVisibility(View.VISIBLE);
                    toggleButton.setText("");
                    toggleButton.setTextOn(toggleButton.getText());
                    toggleButton.setTextOff(toggleButton.getText());
                    toggleButton.setTextSize(0);
                    break;
            }
        }
        detector = new GestureDetector(this,this);
        // The Mobile Ads SDK is initialised before the rewarded ad is requested.
        MobileAds.initialize(this);
        loadRewardedVideoAd();
    }
    /**
     * Gets the SDK's rewarded-video instance, attaches a listener and starts loading an ad. Every
     * callback is empty, so showing the ad changes no app state.
     */
    void loadRewardedVideoAd() {
        AdMobrewardedVideoAd = MobileAds.getRewardedVideoAdInstance(this);
        AdMobrewardedVideoAd.setRewardedVideoAdListener(new RewardedVideoAdListener() {
            @Override
            public void onRewardedVideoAdLoaded() {

            }

            @Override
            public void onRewardedVideoAdOpened() {

            }

            @Override
            public void onRewardedVideoStarted() {

            }

            @Override
            public void onRewardedVideoAdClosed() {

            }

            @Override
            public void onRewardedVideoCompleted() {

            }

            @Override
            public void onRewarded(RewardItem rewardItem) {

            }

            @Override
            public void onRewardedVideoAdLeftApplication() {

            }

            @Override
            public void onRewardedVideoAdFailedToLoad(int i) {

            }
        });
        AdMobrewardedVideoAd.loadAd("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX",new AdRequest.Builder().build());
    }
    /**
     * Shows the rewarded ad only once loading has finished, so a tap before then does nothing.
     */
    public void showRewardedVideoAd() {
        if (AdMobrewardedVideoAd.isLoaded()) {
            AdMobrewardedVideoAd.show();
        }
    }
    /**
     * Handles the whole-chart buttons. Each case first unchecks the button so it works as a push
     * button.
     */
    private View.OnClickListener button_handler = new View.OnClickListener(){
        @Override
        public void onClick(View v) {
            // Resolves the tapped view to its ToggleButton by id, so the tap animation and uncheck
            // apply to the button that was pressed.
            ToggleButton toggleButton = findViewById(v.getId());
            toggleButtonAnimation(toggleButton);
            switch (v.getId()){
                case R.id.toggleButton1000:
                    toggleButton.setChecked(false);
                    AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                    builder.setTitle(getResources().getString(R.string.edit));
                    builder.setMessage(getResources().getString(R.string.content));
                    // The dialog holds the full chart text, and its hint shows the expected
                    // layout: one node per line, each with name, color, x, y, angle, size and
                    // type, and one extra leading space per level of depth.
                    LinearLayout layout = new LinearLayout(MainActivity.this);
                    layout.setOrientation(LinearLayout.VERTICAL);
                    final EditText input1 = new EditText(MainActivity.this);
                    input1.setText(mazeview.content);
                    input1.setSingleLine(false);
                    input1.setTextSize(10);
                    input1.setHint("root color x y angle size type\n" +
                            " child0 color x y angle size type\n" +
                            "  child0.0 color x y angle size type\n" +
                            "  child0.1 color x y angle size type\n" +
                            " child1 color x y angle size type\n" +
                            "  child1.0 color x y angle size type\n" +
                            "  child1.1 color x y angle size type");
                    // The multi-line flag is combined with plain text input so the keyboard allows
                    // line breaks in the chart text.
                    input1.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
                    Button done = new Button(MainActivity.this);
                    done.setText(getResources().getString(R.string.done));
                    layout.addView(done);
                    layout.addView(input1);
                    builder.setView(layout);
                    final AlertDialog dialog = builder.create();
                    done.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Applies the edited text as the whole chart, rebuilds the nodes from
                            // it, saves it and closes the dialog. The success toast shows only once
                            // the save succeeds; a failure is logged.
                            mazeview.content = input1.getText().toString();
                            mazeview.initial_all();
                            try{saveFile("心智圖.txt",mazeview.content);
                                showToast(getResources().getString(R.string.success));
                            }catch (Exception e1){e1.printStackTrace();}
                            dialog.dismiss();
                        }
                    });
                    dialog.show();
                    break;
                case R.id.toggleButton1001:
                    toggleButton.setChecked(false);
                    // Resets the layout: clears the pan offset and calls update_xy on the root
                    // with its own coordinates. It then rebuilds the text from the root with
                    // print_cont and the nodes from that text, and saves the result. The success
                    // toast is shown even if the save throws.
                    mazeview.shift_x=0;
                    mazeview.shift_y=0;
                    mazeview.root.update_xy(mazeview.root.x,mazeview.root.y);
                    mazeview.content=mazeview.root.print_cont("");
                    mazeview.initial_all();
                    try{saveFile("心智圖.txt",mazeview.content);
                    }catch (Exception e1){e1.printStackTrace();}
                    showToast(getResources().getString(R.string.success));
                    break;
                case R.id.toggleButton1002:
                    toggleButton.setChecked(false);
                    showRewardedVideoAd();
                    break;
                case R.id.toggleButton1003:
                    toggleButton.setChecked(false);
                    showRewardedVideoAd();
                    break;
                case R.id.toggleButton1004:
                    toggleButton.setChecked(false);
                    showRewardedVideoAd();
                    break;
                case R.id.toggleButton1005:
                    toggleButton.setChecked(false);
                    // Writing to the public Downloads folder needs this permission. Without it the
                    // request is made and the export continues in onRequestPermissionsResult,
                    // which builds the same background dialog.
                    if (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        != PackageManager.PERMISSION_GRANTED) {
                            ActivityCompat.requestPermissions(MainActivity.this,
                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            WRITE_EXTERNAL_STORAGE_REQUEST_CODE);
                            } else {
                                AlertDialog.Builder xbuilder = new AlertDialog.Builder(MainActivity.this);
                                xbuilder.setTitle(getResources().getString(R.string.background));
                                // The three dialog buttons map to transparent (neutral), black
                                // (positive) and white (negative) backgrounds for the exported
                                // image.
                                xbuilder.setNeutralButton(getResources().getString(R.string.trans), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                // The view renders the chart on the chosen background first,
                                // then save_paint writes its bitmap.
                                mazeview.save_paint(Color.TRANSPARENT);
                                save_paint();
                                }
                                });
                                xbuilder.setPositiveButton(getResources().getString(R.string.black), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                mazeview.save_paint(Color.BLACK);
                                save_paint();
                                }
                                });
                                xbuilder.setNegativeButton(getResources().getString(R.string.white), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                mazeview.save_paint(Color.WHITE);
                                save_paint();
                                }
                                });
                                xbuilder.show();
                            }
                    break;
                case R.id.toggleButton1006:
                    toggleButton.setChecked(false);
                    String xTip= "\n"+getResources().getString(R.string.manual)+"\n\n----------------------------------------\n\n"+getResources().getString(R.string.letter);
                    SpannableString s = new SpannableString(xTip);
                    // Linkify marks web addresses, emails and phone numbers in the readme text as
                    // clickable spans.
                    Linkify.addLinks(s, Linkify.ALL);
                    AlertDialog dialog1 = new AlertDialog.Builder(MainActivity.this).setTitle(getResources().getString(R.string.readme))
                            .setPositiveButton(android.R.string.yes, null).setMessage(s).create();
                    dialog1.show();
                    ((TextView)dialog1.findViewById(android.R.id.message)).setMovementMethod(LinkMovementMethod.getInstance());
                    break;
                case R.id.toggleButton1007:
                    // This button only resets its checked state and animates.
                    toggleButton.setChecked(false);
                    break;
            }
        }};
    /**
     * Returns the distance from a point to the centre of the chart view. For a 1000 by 800 view,
     * the point (800, 700) is 300 right and 300 below the centre, giving about 424.26.
     */
    private double getDistance(float x, float y){
        return Math.abs(Math.sqrt(Math.pow(Math.abs(x-mazeview.width/2),2)+Math.pow(Math.abs(y-mazeview.height/2),2)));
    }
    @Override
    public boolean onTouchEvent(MotionEvent e) {
        float x= e.getX(); float y= e.getY();
        int[] location = new int[2];
        // The view's screen position is subtracted from the touch point to get coordinates
        // relative to the chart view.
        mazeview.getLocationOnScreen(location);
        int screen_x=location[0];
        int screen_y=location[1];
        switch (mode){
            case 0:
                // In pan mode each MOVE adds the change since the previous event to the view's
                // offset. previousX/Y are also set on DOWN, so the first move measures from where
                // the finger landed.
                if(e.getAction() == MotionEvent.ACTION_MOVE) {
                    float dx = x - previousX;
                    float dy = y - previousY;
                    mazeview.shift_x+=dx;
                    mazeview.shift_y+=dy;
                    mazeview.postInvalidate();
                }
                break;
            case 1:
                break;
            case 2:
                // In move mode the selected node goes to the touch point, relative to the view and
                // to its centre_x/centre_y origin. This happens on every event type, so it also
                // runs on DOWN.
                mazeview.list.get(mazeview.select).x=(int)(x-screen_x-mazeview.center_x);
                mazeview.list.get(mazeview.select).y=(int)(y-screen_y-mazeview.center_y);
                mazeview.postInvalidate();
                break;
            case 3:
                float center_x=mazeview.width/2;
                float center_y=mazeview.height/2;
                float m_x = x-screen_x-center_x;
                float m_y = y-screen_y-center_y;
                // atan only covers -90 to 90 degrees, so π is added when the point lies left of
                // centre. A point 10 left and 10 below gives atan(-1) = -π/4, plus π is 3π/4, or
                // 135 degrees. A point 10 right and 10 above gives -45. Results fall between -90
                // and 270.
                float angle=(float) (Math.atan(m_y/m_x)+Math.PI*((m_x<0)?1:0));
                mazeview.list.get(mazeview.select).angle=(int)(angle*360/2/Math.PI);
                mazeview.postInvalidate();
                break;
            case 4:
                // The int cast binds before the division, so a distance of 424.26 becomes 424 and
                // then 106 after integer division by 4.
                mazeview.list.get(mazeview.select).radius=(int)getDistance(x-screen_x,y-screen_y)/4;
                mazeview.postInvalidate();
                break;
        }
        // At the end of every gesture, even a plain pan, the node list is written back to text and
        // saved.
        if(e.getAction() == MotionEvent.ACTION_UP) {
            try{ mazeview.update_content();
                saveFile("心智圖.txt",mazeview.content);
            }catch(Exception e1){e1.printStackTrace();}
        }
        previousX = x;previousY = y;
        return true;
    }

    /**
     * Touch mode: 0 pans (the default), 2 moves, 3 rotates and 4 resizes the selected node.
     * Buttons 2 to 4 switch their mode on or back to 0, and the other node actions, apart from
     * selection, reset it to 0.
     */
    int mode;
    /**
     * Handles the per-node buttons. After any case it restyles buttons 0 to 8 so only the button
     * of the active mode is highlighted.
     */
    private View.OnClickListener button_handler2 = new View.OnClickListener(){
        @Override
        public void onClick(View v) {
            final ToggleButton toggleButton = findViewById(v.getId());
            toggleButtonAnimation(toggleButton);
            switch (v.getId()){
                case R.id.toggleButton0:
                    toggleButton.setChecked(false);
                    // Selection steps backward and wraps. With five nodes, going back from 0
                    // selects 4, and going forward from 4 selects 0.
                    mazeview.select--;
                    if(mazeview.select<0)mazeview.select=mazeview.list.size()-1;
                    mazeview.postInvalidate();
                    break;
                case R.id.toggleButton1:
                    toggleButton.setChecked(false);
                    mazeview.select++;
                    if(mazeview.select>mazeview.list.size()-1)mazeview.select=0;
                    mazeview.postInvalidate();
                    break;
                case R.id.toggleButton2:
                    toggleButton.setChecked(false);
                    if(mode !=2){ mode =2;
                    }else{ mode =0;}
                    break;
                case R.id.toggleButton3:
                    toggleButton.setChecked(false);
                    if(mode !=3){ mode =3;
                    }else{ mode =0;}
                    break;
                case R.id.toggleButton4:
                    toggleButton.setChecked(false);
                    if(mode !=4){ mode =4;
                    }else{ mode =0;}
                    break;
                case R.id.toggleButton5:
                    toggleButton.setChecked(false);
                    mode =0;
                    AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                    final List<Button> buttons= new ArrayList<Button>();
                    TextView xt1 = new TextView(MainActivity.this);xt1.setText(getResources().getString(R.string.select1));xt1.setTextSize(20);xt1.setTextColor(Color.BLACK);
                    TextView xt2 = new TextView(MainActivity.this);xt2.setText(getResources().getString(R.string.select2));xt2.setTextSize(20);xt2.setTextColor(Color.BLACK);
                    // Colours are stored as a long in ARGB order, so dividing by 256³ yields the
                    // alpha byte. Alpha 200 with any RGB starts the seek bar at 200.
                    final SeekBar seekBar= new SeekBar(MainActivity.this);seekBar.setMax(255);seekBar.setProgress((int)(mazeview.list.get(mazeview.select).color/256/256/256));
                    LinearLayout layout = new LinearLayout(MainActivity.this);
                    final LinearLayout.LayoutParams params= new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT,1);
                    layout.setOrientation(LinearLayout.VERTICAL);
                    layout.addView(xt1);
                    // Builds an 8 by 8 grid of 64 buttons with ids 0 to 63. Each row and button
                    // takes weight 1, so the grid fills the dialog evenly.
                    for(int x =0;x<8;x++){
                        LinearLayout layout2 = new LinearLayout(MainActivity.this);
                        layout2.setOrientation(LinearLayout.HORIZONTAL);layout2.setLayoutParams(params);
                        for(int y =0;y<8;y++){
                            Button dialogButton = new Button(MainActivity.this);
                            // the id encodes the palette colour: two bits each for red, green and blue
                            dialogButton.setId(y+x*8);
                            // Red is id/16, green is (id/4)%4 and blue is id%4, each times 0x55,
                            // giving levels 0, 85, 170 and 255. Id 27 yields 1, 2 and 3, shown as
                            // #55aaff.
                            dialogButton.setBackgroundColor(Color.parseColor(String.format("#%02x%02x%02x", dialogButton.getId()/4/4*0x55,dialogButton.getId()/4%4*0x55,dialogButton.getId()%4%4*0x55)));
                            dialogButton.setLayoutParams(params);
                            buttons.add(dialogButton);
                            layout2.addView(dialogButton);
                        }
                        layout.addView(layout2);
                    }
                    layout.addView(xt2);
                    layout.addView(seekBar);
                    builder.setView(layout);
                    final AlertDialog dialog = builder.create();
                    for(int x =0;x<8;x++){
                        for(int y=0;y<8;y++){
                            buttons.get(y+x*8).setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v1) {
                                    // Keeps the node's alpha and replaces its RGB with the tapped
                                    // swatch's colour. With alpha 255 and id 27, the new value is
                                    // 255·2²⁴ + 0x55·2¹⁶ + 0xAA·2⁸ + 0xFF.
                                    long alpha=(mazeview.list.get(mazeview.select).color/256/256/256)*256*256*256;
                                    long R = v1.getId()/4/4*0x55*256*256;
                                    long G = v1.getId()/4%4*0x55*256;
                                    long B = v1.getId()%4%4*0x55;
                                    long new_color = alpha+R+G+B;
                                    mazeview.list.get(mazeview.select).color=new_color;
                                    mazeview.postInvalidate();
                                    try{ mazeview.update_content();
                                        saveFile("心智圖.txt",mazeview.content);
                                    }catch(Exception e1){e1.printStackTrace();}
                                    dialog.dismiss();
                                }
                            });
                        }}
                    seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                        @Override
                        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                            // The 256L factors keep the product in long range: 255·2²⁴ is
                            // 4278190080, which overflows an int. The remainder modulo 2²⁴ keeps
                            // the existing RGB.
                            long alpha=progress*256L*256L*256L;
                            long new_color = alpha + (mazeview.list.get(mazeview.select).color%(256*256*256));
                            mazeview.list.get(mazeview.select).color=new_color;
                            mazeview.postInvalidate();
                            // Each progress step rewrites and saves the chart, so dragging the bar
                            // saves many times. Releasing the bar closes the dialog.
                            try{ mazeview.update_content();
                                saveFile("心智圖.txt",mazeview.content);
                            }catch(Exception e1){e1.printStackTrace();}
                        }
                        @Override
                        public void onStartTrackingTouch(SeekBar seekBar) { }
                        @Override
                        public void onStopTrackingTouch(SeekBar seekBar) { dialog.dismiss(); }});
                    dialog.show();
                    break;
                case R.id.toggleButton6:
                    toggleButton.setChecked(false);
                    mode =0;
                    Dialog dialog1 = new Dialog(MainActivity.this);
                    // Opens a form prefilled from the selected node: position, the four colour
                    // bytes split out of the ARGB long, size, angle, type and label text.
                    dialog1.setContentView(R.layout.dialog); // custom view
                    TextView text_z = dialog1.findViewById(R.id.text_z);
                    text_z.setText(getResources().getString(R.string.text_z));
                    text_z.setTextSize(20);
                    text_z.setTextColor(Color.BLACK);
                    final EditText edit_x = dialog1.findViewById(R.id.edit_x);
                    TextView text_x = dialog1.findViewById(R.id.text_x);
                    text_x.setText(getResources().getString(R.string.text_x));
                    edit_x.setText(""+mazeview.list.get(mazeview.select).x);
                    final EditText edit_y = dialog1.findViewById(R.id.edit_y);
                    TextView text_y = dialog1.findViewById(R.id.text_y);
                    text_y.setText(getResources().getString(R.string.text_y));
                    edit_y.setText(""+mazeview.list.get(mazeview.select).y);
                    final EditText edit_a = dialog1.findViewById(R.id.edit_a);
                    TextView text_a = dialog1.findViewById(R.id.text_a);
                    text_a.setText(getResources().getString(R.string.text_a));
                    // The extra %256 keeps the alpha field at 0 to 255 even if the stored long has
                    // bits above the top byte.
                    edit_a.setText(""+ mazeview.list.get(mazeview.select).color/256/256/256%256);edit_a.setHint("0~255");
                    final EditText edit_r = dialog1.findViewById(R.id.edit_r);
                    TextView text_r = dialog1.findViewById(R.id.text_r);
                    text_r.setText(getResources().getString(R.string.text_r));
                    edit_r.setText(""+mazeview.list.get(mazeview.select).color/256/256%256);edit_r.setHint("0~255");
                    final EditText edit_g = dialog1.findViewById(R.id.edit_g);
                    TextView text_g = dialog1.findViewById(R.id.text_g);
                    text_g.setText(getResources().getString(R.string.text_g));
                    edit_g.setText(""+mazeview.list.get(mazeview.select).color/256%256);edit_g.setHint("0~255");
                    final EditText edit_b = dialog1.findViewById(R.id.edit_b);
                    TextView text_b = dialog1.findViewById(R.id.text_b);
                    text_b.setText(getResources().getString(R.string.text_b));
                    edit_b.setText(""+mazeview.list.get(mazeview.select).color%256);edit_b.setHint("0~255");
                    final EditText edit_s = dialog1.findViewById(R.id.edit_s);
                    TextView text_s = dialog1.findViewById(R.id.text_s);
                    text_s.setText(getResources().getString(R.string.text_s));
                    edit_s.setText(""+mazeview.list.get(mazeview.select).radius);edit_s.setHint("1~");
                    final EditText edit_e = dialog1.findViewById(R.id.edit_e);
                    TextView text_e = dialog1.findViewById(R.id.text_e);
                    text_e.setText(getResources().getString(R.string.text_e));
                    edit_e.setText(""+mazeview.list.get(mazeview.select).angle);
                    final EditText edit_t = dialog1.findViewById(R.id.edit_t);
                    TextView text_t = dialog1.findViewById(R.id.text_t);
                    text_t.setText(getResources().getString(R.string.text_t));
                    edit_t.setText(""+mazeview.list.get(mazeview.select).type);edit_t.setHint("0~4");
                    final EditText edit_c = dialog1.findViewById(R.id.edit_c);
                    TextView text_c = dialog1.findViewById(R.id.text_c);
                    text_c.setText(getResources().getString(R.string.text_c));
                    edit_c.setText(mazeview.list.get(mazeview.select).content);
                    Button button_y = dialog1.findViewById(R.id.button_y);
                    button_y.setText(getResources().getString(R.string.yes));
                    Button button_n = dialog1.findViewById(R.id.button_n);
                    button_n.setText(getResources().getString(R.string.no));
                    button_y.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            String text_x = edit_x.getText().toString();
                            String text_y = edit_y.getText().toString();
                            String text_a = edit_a.getText().toString();
                            String text_r = edit_r.getText().toString();
                            String text_g = edit_g.getText().toString();
                            String text_b = edit_b.getText().toString();
                            String text_s = edit_s.getText().toString();
                            String text_e = edit_e.getText().toString();
                            String text_t = edit_t.getText().toString();
                            String text_c = edit_c.getText().toString();
                            // If any field is blank, only a toast is shown and the form stays
                            // open, so the user can complete it. Every other outcome closes the
                            // form.
                            if(text_x.equals("")||text_y.equals("")||text_a.equals("")||text_r.equals("")||text_g.equals("")||text_b.equals("")
                                || text_s.equals("")||text_e.equals("")||text_t.equals("")||text_c.equals("")){
                                showToast(getResources().getString(R.string.no_blank));
                            }else{
                                try{
                                    // Accepted ranges: a, r, g and b in 0..255, size ≥ 0, type in
                                    // 0..4. x, y and angle may be any int. A non-number throws
                                    // NumberFormatException, which the outer catch shows as
                                    // illegal.
                                    if(Integer.parseInt(text_a) >=0 && Integer.parseInt(text_a)<=255 &&
                                       Integer.parseInt(text_r) >=0 && Integer.parseInt(text_r)<=255 &&
                                       Integer.parseInt(text_g) >=0 && Integer.parseInt(text_g)<=255 &&
                                       Integer.parseInt(text_b) >=0 && Integer.parseInt(text_b)<=255 &&
                                       Integer.parseInt(text_s) >=0 && Integer.parseInt(text_t) >=0 && Integer.parseInt(text_t)<=4){

                                        mazeview.list.get(mazeview.select).x=Integer.parseInt(text_x);
                                        mazeview.list.get(mazeview.select).y=Integer.parseInt(text_y);
                                        // The channels are recombined into one ARGB long using
                                        // 256L factors, since alpha alone can exceed the int
                                        // range.
                                        mazeview.list.get(mazeview.select).color=Integer.parseInt(text_a)*256L*256L*256L+Integer.parseInt(text_r)*256L*256L+Integer.parseInt(text_g)*256L+Integer.parseInt(text_b);
                                        mazeview.list.get(mazeview.select).radius=Integer.parseInt(text_s);
                                        mazeview.list.get(mazeview.select).angle=Integer.parseInt(text_e);
                                        mazeview.list.get(mazeview.select).type=Integer.parseInt(text_t);
                                        mazeview.list.get(mazeview.select).content=text_c;
                                        mazeview.postInvalidate();
                                        try{ mazeview.update_content();
                                            saveFile("心智圖.txt",mazeview.content);
                                            showToast(getResources().getString(R.string.success));
                                        }catch(Exception e1){e1.printStackTrace();}
                                    }else{
                                        showToast(getResources().getString(R.string.illegal));
                                    }
                                }catch (Exception e1){e1.printStackTrace();
                                    showToast(getResources().getString(R.string.illegal));}
                                dialog1.dismiss();
                            }
                        }
                    });
                    button_n.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog1.dismiss();
                        }
                    });
                    dialog1.show();
                    break;
                case R.id.toggleButton7:
                    toggleButton.setChecked(false);
                    mode =0;
                    // add_child and del_child act on the view's node list, and the chart is saved
                    // as text right after each.
                    mazeview.add_child();
                    mazeview.postInvalidate();
                    try{ mazeview.update_content();
                        saveFile("心智圖.txt",mazeview.content);
                        showToast(getResources().getString(R.string.success));
                    }catch(Exception e1){e1.printStackTrace();}
                    break;
                case R.id.toggleButton8:
                    toggleButton.setChecked(false);
                    mode =0;
                    AlertDialog.Builder builder4 = new AlertDialog.Builder(MainActivity.this);
                    builder4.setTitle(getResources().getString(R.string.remove));
                    builder4.setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            mazeview.del_child();
                            mazeview.postInvalidate();
                            try{ mazeview.update_content();
                                saveFile("心智圖.txt",mazeview.content);
                                showToast(getResources().getString(R.string.success));
                            }catch(Exception e1){e1.printStackTrace();}
                        }});
                    builder4.setNegativeButton(getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) { }
                    });
                    builder4.show();
                    break;
                case R.id.toggleButton9:
                    toggleButton.setChecked(false);
                    mode =0;
                    // Cycles the node type from 0 to 4 and wraps 4 to 0. A value that is still
                    // negative after the increment is set to 4.
                    mazeview.list.get(mazeview.select).type++;
                    if(mazeview.list.get(mazeview.select).type<0)mazeview.list.get(mazeview.select).type=4;
                    if(mazeview.list.get(mazeview.select).type>4)mazeview.list.get(mazeview.select).type=0;
                    mazeview.postInvalidate();
                    try{ mazeview.update_content();
                        saveFile("心智圖.txt",mazeview.content);
                        showToast(getResources().getString(R.string.success));
                    }catch(Exception e1){e1.printStackTrace();}
                    break;
            }
            // Unchecks buttons 0 to 8 and clears their backgrounds, then gives green only to the
            // button whose mode is active, so the highlight always matches mode.
            for(int button_no = 0; button_no < 9; button_no++){
                final ToggleButton toggleButton2 = findViewById(getResources().getIdentifier(
                        "toggleButton"+button_no, "id", getPackageName()));
                toggleButton2.setChecked(false);toggleButton2.setBackgroundColor(Color.parseColor("#00FFFFFF"));
                if(button_no==2)if(mode ==2)toggleButton2.setBackgroundColor(Color.parseColor("#66FF66"));
                if(button_no==3)if(mode ==3)toggleButton2.setBackgroundColor(Color.parseColor("#66FF66"));
                if(button_no==4)if(mode ==4)toggleButton2.setBackgroundColor(Color.parseColor("#66FF66"));
            }
        }
    };
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == WRITE_EXTERNAL_STORAGE_REQUEST_CODE) {
            if (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                showToast(getResources().getString(R.string.access));
            } else {
                AlertDialog.Builder xbuilder = new AlertDialog.Builder(MainActivity.this);
                xbuilder.setTitle(getResources().getString(R.string.background));
                xbuilder.setNeutralButton(getResources().getString(R.string.trans), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mazeview.save_paint(Color.TRANSPARENT);
                        save_paint();
                    }
                });
                xbuilder.setPositiveButton(getResources().getString(R.string.black), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mazeview.save_paint(Color.BLACK);
                        save_paint();
                    }
                });
                xbuilder.setNegativeButton(getResources().getString(R.string.white), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mazeview.save_paint(Color.WHITE);
                        save_paint();
                    }
                });
                xbuilder.show();
            }
        }
    }
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }
    /**
     * Writes the string to the app's private storage. MODE_PRIVATE replaces any earlier content,
     * and the stream is closed even if the write fails.
     */
    public void saveFile(String filename, String content) throws Exception {
        FileOutputStream fos = this.openFileOutput(filename, Context.MODE_PRIVATE);
        try {
            fos.write(content.getBytes());
        } finally {
            fos.close();
        }
    }
    /**
     * Reads the private file in 1024-byte chunks and decodes the bytes once, as saveFile wrote
     * them, so no character is split at a chunk's end. A missing file throws
     * FileNotFoundException, an IOException, which callers use as the "no data yet" case.
     */
    public String loadFile(String filename) throws IOException {
        FileInputStream fis = this.openFileInput(filename);
        byte[] buffer = new byte[1024];
        ByteArrayOutputStream sb = new ByteArrayOutputStream();
        int count;
        try {
            // read returns -1 at end of file, which ends the loop. The loop also stops on a
            // zero-length read.
            while ((count = fis.read(buffer)) > 0) {
                sb.write(buffer, 0, count);
            }
        } finally {
            fis.close();
        }
        return sb.toString();
    }
    /**
     * Writes the view's current bitmap as a full-quality PNG to the public Downloads folder, named
     * by Maze.getTimeName. Callers must first render it with mazeview.save_paint and hold the
     * write permission.
     */
    public void save_paint() {
        try {
            File file = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
            File image = new File(file,Maze.getTimeName()+".png");
            FileOutputStream outStream = new FileOutputStream(image);
            try {
                mazeview.vBitmap.compress(Bitmap.CompressFormat.PNG,100,outStream);
                outStream.flush();
            } finally {
                outStream.close();
            }
            // The toast shows the Downloads folder path, not the file name.
            showToast(getResources().getString(R.string.save)+file.toString());
            // The file is announced to the media scanner by broadcast and by scanFile, so gallery
            // apps can list it. Any failure here is only logged, with no toast.
            Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            Uri contentUri = Uri.fromFile(image);
            mediaScanIntent.setData(contentUri);
            sendBroadcast(mediaScanIntent);
            MediaScannerConnection.scanFile(getApplicationContext(),new String[]{image.toString()},new String[]{"image/png"},null);
        } catch (Exception e) { e.printStackTrace();
        }}
    /**
     * Cancelling the previous toast first lets quick successive messages replace each other
     * instead of queueing.
     */
    void showToast(String text) {
        if(m_currentToast != null) { m_currentToast.cancel(); }
        m_currentToast = Toast.makeText(this, text, Toast.LENGTH_SHORT);
        m_currentToast.show();
    }
    /**
     * Touch editing is handled in onTouchEvent, and these gesture callbacks consume nothing.
     */
    @Override public boolean onDown(MotionEvent event) {
        return false;
    }
    @Override public void onShowPress(MotionEvent event) {

    }
    @Override public boolean onSingleTapUp(MotionEvent event) {
        return false;
    }
    @Override public boolean onScroll(MotionEvent event1, MotionEvent event2, float distanceX, float distanceY) {
        return false;
    }
    @Override public void onLongPress(MotionEvent event) {

    }
    @Override public boolean onFling(MotionEvent event1, MotionEvent event2, float velocityX, float velocityY) {
        return false;
    }

    /**
     * Scales the tapped button linearly from 1x to 2x over 100 ms as click feedback.
     */
    void toggleButtonAnimation(ToggleButton toggleButton){
        ValueAnimator valueAnimator = ValueAnimator.ofFloat(1.0F, 2.0F);
        valueAnimator.setDuration(100);
        valueAnimator.setRepeatCount(0);
        valueAnimator.setInterpolator(new LinearInterpolator());
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                //得到改变过的动画值
                float value = (float)valueAnimator.getAnimatedValue();
                //用这个值去设置改变button view的大小
                toggleButton.setScaleX(value);
                toggleButton.setScaleY(value);

            }
        });
        valueAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);

                // The end listener sets the scale back to 1, so the button returns to normal size
                // once the animation stops.
                toggleButton.setScaleX(1.0F);
                toggleButton.setScaleY(1.0F);
            }
        });
        valueAnimator.start();
    }
}
