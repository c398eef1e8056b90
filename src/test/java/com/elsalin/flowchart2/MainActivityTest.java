/*
 * Drives MainActivity under Robolectric through its buttons, touches and dialogs, then checks the
 * chart model in Maze, the chart text saved to 心智圖.txt, toasts and exported PNGs. The @Before
 * method gives every test a freshly launched activity from Start.launch and keeps its Maze view.
 * The helpers press a view, answer the newest AlertDialog, fill the edit or properties dialog, or
 * export a picture. Each helper idles the main looper, so work that a click posted has run before
 * the test asserts. Many tests rely on the example chart that a first launch shows.
 */
package com.elsalin.flowchart2;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.os.Environment;
import android.os.Looper;
import android.text.method.LinkMovementMethod;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * One test for each action of MainActivity, started as the start command starts it, then the rules
 * that those actions rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest
{
    /**
     * Both are set again by start() before every test. maze is the activity's own view, so changes
     * made through the buttons show in it directly.
     */
    MainActivity app;
    Maze maze;

    @Before
    public void start() throws Exception
    {
        // A first launch shows the example chart. The edit test shows that a later launch loads
        // the saved chart instead.
        app = Start.launch();
        maze = app.mazeview;
    }

    void press(int id)
    {
        app.findViewById(id).performClick();
        // Idling runs what the click posted, such as dialogs and toasts, before the caller looks
        // for them.
        shadowOf(Looper.getMainLooper()).idle();
    }

    void touch(int action, float x, float y)
    {
        // The coordinates are window coordinates and pass through the activity, so they must be
        // offset by the maze view's screen location to land on a chart point. Down time and event
        // time are both 0.
        app.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    /**
     * which is DialogInterface.BUTTON_POSITIVE, BUTTON_NEGATIVE or BUTTON_NEUTRAL and picks that
     * button of the newest AlertDialog.
     */
    void answer(int which)
    {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    String saved() throws IOException
    {
        // This is the same file name the activity saves the chart to, so it returns the chart text
        // as last saved.
        return app.loadFile("心智圖.txt");
    }

    String toast()
    {
        return ShadowToast.getTextOfLatestToast();
    }

    Node selected()
    {
        // select is an index into list, which holds every node. The delete test shows that index 2
        // is the example's Check? node.
        return maze.list.get(maze.select);
    }

    /** Types text into the edit dialog of toggleButton1000 and presses Done. */
    void edit(String text)
    {
        press(R.id.toggleButton1000);
        // The test relies on the dialog's layout holding the Done button as child 0 and the text
        // field as child 1.
        LinearLayout layout = (LinearLayout) shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getView();
        ((EditText) layout.getChildAt(1)).setText(text);
        layout.getChildAt(0).performClick();
        // Drawing and idling here means the re-parsed chart has been laid out and drawn before the
        // test reads it.
        Start.draw(app);
    }

    /** Opens the properties dialog of toggleButton6 with the fields x y a r g b s e t c. */
    Dialog properties(String... values)
    {
        press(R.id.toggleButton6);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The order matches the letters above. Passing fewer values sets only the first fields, so
        // properties("5", "") sets x to 5 and leaves y blank; the other fields are left untouched.
        int[] ids = {R.id.edit_x, R.id.edit_y, R.id.edit_a, R.id.edit_r, R.id.edit_g, R.id.edit_b,
                R.id.edit_s, R.id.edit_e, R.id.edit_t, R.id.edit_c};
        for (int i = 0; i < values.length; i++)
            ((EditText) dialog.findViewById(ids[i])).setText(values[i]);
        return dialog;
    }

    Bitmap export(int which) throws IOException
    {
        // The folder is emptied first so that the new PNG is the only file there, which
        // listFiles()[0] then picks. mkdirs covers a first run, when the folder does not exist
        // yet.
        File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        downloads.mkdirs();
        for (File old : downloads.listFiles())
            old.delete();
        press(R.id.toggleButton1005);
        // The answer picks the background: neutral gives transparent, positive gives black and
        // negative gives white, as the export test checks.
        answer(which);
        try (FileInputStream png = new FileInputStream(downloads.listFiles()[0]))
        {
            return BitmapFactory.decodeStream(png);
        }
    }

    @Test
    public void startParsesTheExampleTreeAndOutlinesTheSelectedNode()
    {
        assertEquals("Start", maze.root.content);
        Node check = maze.root.child.get(0).child.get(0);
        assertEquals("Check?", check.content);
        assertEquals(2, check.child.size());
        // The first child of the example's root has type 4.
        assertEquals(4, maze.root.child.get(0).type);
        assertEquals(app.getString(R.string.example), maze.content);
        Bitmap screen = Start.draw(app);
        int[] pixels = new int[screen.getWidth() * screen.getHeight()];
        screen.getPixels(pixels, 0, screen.getWidth(), 0, 0, screen.getWidth(), screen.getHeight());
        // 0xFF66FF66 is the same green the move button turns. More than 100 such pixels show that
        // the selected node's outline was drawn.
        int green = 0;
        for (int pixel : pixels)
            if (pixel == 0xFF66FF66)
                green++;
        assertTrue(green > 100);
    }

    @Test
    public void editReplacesTheChartSavesItAndTheNextStartLoadsIt() throws Exception
    {
        // Each line holds one node, with its depth given by leading spaces, followed by colour, x,
        // y, angle, radius and type. The single space makes C the root's child.
        String text = "R 4278190335 0 0 0 50 0\n C 4278190335 100 0 0 50 1\n";
        edit(text);
        assertEquals("C", maze.root.child.get(0).content);
        assertEquals(text, saved());
        assertEquals(app.getString(R.string.success), toast());
        // A second launch reads the saved file rather than the example, so C comes back.
        assertEquals("C", Start.launch().mazeview.root.child.get(0).content);
    }

    @Test
    public void recentreMovesTheRootToTheOriginWithItsSubtree() throws Exception
    {
        // The pan offset is set by hand to show that recentring also clears it.
        maze.shift_x = 30;
        press(R.id.toggleButton1001);
        Start.draw(app);
        assertEquals(0, maze.shift_x);
        assertEquals(0, maze.root.y);
        // The type test shows that the example root sits at y -350. Recentring therefore moves the
        // root and its first child by +350, which puts the child at 170.
        assertEquals(170, maze.root.child.get(0).y);
        // x and y are the third and fourth fields of the saved line, and both are now 0.
        assertTrue(saved().startsWith("Start 4280191205 0 0 "));
        assertEquals(app.getString(R.string.success), toast());
    }

    @Test
    public void adButtonsShowTheLoadedRewardedAd() throws Exception
    {
        // The rewarded ad sits in a private field, so reflection fetches it in order to swap in a
        // counting listener.
        Field field = MainActivity.class.getDeclaredField("AdMobrewardedVideoAd");
        field.setAccessible(true);
        final int[] opened = {0};
        ((RewardedVideoAd) field.get(app)).setRewardedVideoAdListener((RewardedVideoAdListener) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[]{RewardedVideoAdListener.class}, (proxy, method, args) -> {
                    // The proxy answers every listener method with null, which suits them all
                    // because they return void. It counts only openings.
                    if (method.getName().equals("onRewardedVideoAdOpened"))
                        opened[0]++;
                    return null;
                }));
        press(R.id.toggleButton1002);
        press(R.id.toggleButton1003);
        press(R.id.toggleButton1004);
        // Each of the three buttons shows the ad once. Opening is reported synchronously, so three
        // presses give three counts.
        assertEquals(3, opened[0]);
    }

    @Test
    public void exportWritesAPngWithTheChosenBackground() throws Exception
    {
        // With the permission granted up front, the export goes straight to the background dialog
        // instead of asking for access.
        shadowOf(app.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Bitmap transparent = export(DialogInterface.BUTTON_NEUTRAL);
        // Shifting right by 24 leaves only the alpha byte, which is 0 for a fully transparent
        // pixel.
        assertEquals(0, transparent.getPixel(0, 0) >>> 24);
        assertTrue(toast().startsWith(app.getString(R.string.save)));
        Bitmap black = export(DialogInterface.BUTTON_POSITIVE);
        assertEquals(0xFF000000, black.getPixel(0, 0));
        Bitmap white = export(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(0xFFFFFFFF, white.getPixel(0, 0));
        // Only the background changes between exports, so both images have the same size.
        assertEquals(white.getWidth(), black.getWidth());
        assertTrue(white.getHeight() > white.getWidth());
    }

    @Test
    public void exportAsksForStorageAndARefusalWritesNothing()
    {
        press(R.id.toggleButton1005);
        // Without a prior grant, the button asks for the permission instead of exporting.
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                shadowOf(app).getLastRequestedPermission().requestedPermissions[0]);
        app.onRequestPermissionsResult(app.WRITE_EXTERNAL_STORAGE_REQUEST_CODE,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(app.getString(R.string.access), toast());
        File[] files = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).listFiles();
        // The folder may not exist at all, in which case listFiles gives null.
        assertTrue(files == null || files.length == 0);
    }

    @Test
    public void readMeShowsTheManualAndLetterWithLinks()
    {
        press(R.id.toggleButton1006);
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertTrue(message.getText().toString().contains(app.getString(R.string.manual)));
        assertTrue(message.getText().toString().contains(app.getString(R.string.letter)));
        assertTrue(message.getMovementMethod() instanceof LinkMovementMethod);
    }

    @Test
    public void previousAndNextWrapAtBothEnds()
    {
        // select starts at 0, the root. Previous therefore wraps to the last index, and next from
        // there wraps back to 0.
        press(R.id.toggleButton0);
        assertEquals(maze.list.size() - 1, maze.select);
        press(R.id.toggleButton1);
        assertEquals(0, maze.select);
    }

    @Test
    public void moveModePlacesTheSelectedNodeUnderTheFingerAndSaves() throws Exception
    {
        press(R.id.toggleButton2);
        // The mode button shows its state through its background colour: green while on, and white
        // with alpha 0 when off.
        assertEquals(0xFF66FF66, ((ColorDrawable) app.findViewById(R.id.toggleButton2).getBackground()).getColor());
        int[] at = new int[2];
        maze.getLocationOnScreen(at);
        // The touch is offset by (40, 60) from the view's centre_x and centre_y while the pan is
        // 0, and the root lands at chart point (40, 60).
        touch(MotionEvent.ACTION_DOWN, at[0] + maze.center_x + 40, at[1] + maze.center_y + 60);
        touch(MotionEvent.ACTION_UP, at[0] + maze.center_x + 40, at[1] + maze.center_y + 60);
        assertEquals(40, maze.root.x);
        assertEquals(60, maze.root.y);
        assertTrue(saved().startsWith("Start 4280191205 40 60 "));
        press(R.id.toggleButton2);
        // Pressing the button again returns mode to 0, the default mode, in which a drag pans.
        assertEquals(0, app.mode);
        assertEquals(0x00FFFFFF, ((ColorDrawable) app.findViewById(R.id.toggleButton2).getBackground()).getColor());
    }

    @Test
    public void panRotateAndResizeModesFollowTheTouch()
    {
        // In the default mode a drag pans by the finger's travel: moving from (100, 500) to (130,
        // 540) shifts the view by (30, 40).
        touch(MotionEvent.ACTION_DOWN, 100, 500);
        touch(MotionEvent.ACTION_MOVE, 130, 540);
        assertEquals(30, maze.shift_x);
        assertEquals(40, maze.shift_y);
        // The rotate and resize touches are aimed at offsets from the view's middle, and the
        // screen location turns those offsets into window coordinates.
        int[] at = new int[2];
        maze.getLocationOnScreen(at);
        press(R.id.toggleButton3);
        touch(MotionEvent.ACTION_DOWN, at[0] + maze.width / 2, at[1] + maze.height / 2 + 100);
        // A touch 100 pixels straight below the middle gives 90 degrees, because screen y grows
        // downward. A touch 100 pixels to the left gives 180.
        assertEquals(90, maze.root.angle);
        touch(MotionEvent.ACTION_DOWN, at[0] + maze.width / 2 - 100, at[1] + maze.height / 2);
        assertEquals(180, maze.root.angle);
        press(R.id.toggleButton4);
        touch(MotionEvent.ACTION_DOWN, at[0] + maze.width / 2 + 120, at[1] + maze.height / 2 + 160);
        // The offset (120, 160) lies 200 pixels from the middle and yields radius 50.
        assertEquals(50, maze.root.radius);
    }

    @Test
    public void colourPaletteKeepsAlphaAndTheSliderSetsIt() throws Exception
    {
        press(R.id.toggleButton5);
        LinearLayout layout = (LinearLayout) shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getView();
        ((SeekBar) layout.getChildAt(10)).setProgress(0x80);
        // Child 10 of the palette's layout is the alpha slider. Setting it to 0x80 replaces only
        // the alpha, so the root's 0xFF1E88E5 becomes 0x801E88E5.
        assertEquals(0x801E88E5L, maze.root.color);
        ((LinearLayout) layout.getChildAt(1 + 3)).getChildAt(3).performClick();
        // A swatch replaces only the RGB part: the alpha 0x80 survives and 0x55AAFF comes in.
        assertEquals(0x8055AAFFL, maze.root.color);
        // The colour is saved in decimal as a long, right after the content, so a set top alpha
        // bit still prints as a positive number.
        assertTrue(saved().startsWith("Start " + 0x8055AAFFL + " "));
    }

    @Test
    public void propertiesApplyGoodValuesAndSave() throws Exception
    {
        // a, r, g and b are 255, 1, 2 and 3, which combine to 0xFF010203. The saved line then
        // lists x and y, then e before s, then t.
        Dialog dialog = properties("5", "-6", "255", "1", "2", "3", "30", "45", "3", "Go");
        dialog.findViewById(R.id.button_y).performClick();
        assertEquals("Go " + 0xFF010203L + " 5 -6 45 30 3", saved().split("\n")[0]);
        assertEquals(app.getString(R.string.success), toast());
        // Good values save and then close the dialog.
        assertFalse(dialog.isShowing());
    }

    @Test
    public void propertiesRefuseBlankAndOutOfRangeValuesAndNoCloses() throws Exception
    {
        Dialog dialog = properties("5", "");
        dialog.findViewById(R.id.button_y).performClick();
        assertEquals(app.getString(R.string.no_blank), toast());
        // A blank field keeps the dialog open and applies nothing.
        assertTrue(dialog.isShowing());
        ((EditText) dialog.findViewById(R.id.edit_y)).setText("6");
        ((EditText) dialog.findViewById(R.id.edit_t)).setText("5");
        // With y filled, a t of 5 is refused (the type cycle below has five shapes, 0 to 4). A
        // refusal applies none of the fields, so x stays 0 even though its field holds 5.
        dialog.findViewById(R.id.button_y).performClick();
        assertEquals(app.getString(R.string.illegal), toast());
        assertEquals(0, maze.root.x);
        dialog = properties();
        // No closes the dialog even when no value was entered.
        dialog.findViewById(R.id.button_n).performClick();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void addChildPlacesANewNodeFreeOfTheOthersAndSaves() throws Exception
    {
        // A node on the first spot of the spiral makes it look further.
        edit("Start 4280191205 0 0 0 40 0\n Near 4280191205 172 0 0 40 0\n");
        press(R.id.toggleButton7);
        Node added = maze.root.child.get(1);
        assertEquals("new", added.content);
        // 150 is the least distance the test demands between the new node and every other node,
        // Near included.
        for (Node other : maze.list)
            if (other != added)
                assertTrue(Math.hypot(added.x - other.x, added.y - other.y) >= 150);
        assertTrue(saved().contains("\n new "));
        assertEquals(app.getString(R.string.success), toast());
    }

    @Test
    public void deleteHandsChildrenToTheParentAfterYes() throws Exception
    {
        // Index 2 is the example's Check? node. Deleting it moves its Yes and No children, in
        // order, under its parent, which then becomes selected.
        maze.select = 2;
        press(R.id.toggleButton8);
        answer(DialogInterface.BUTTON_POSITIVE);
        Node input = maze.root.child.get(0);
        assertEquals("Yes", input.child.get(0).content);
        assertEquals("No", input.child.get(1).content);
        assertSame(input, selected());
        assertFalse(saved().contains("Check?"));
        assertEquals(app.getString(R.string.success), toast());
    }

    @Test
    public void deleteNeverRemovesTheRoot()
    {
        // select is 0, the root. Even after Yes, all six of the example's nodes stay and the
        // selection does not move.
        press(R.id.toggleButton8);
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals(6, maze.list.size());
        assertEquals(0, maze.select);
    }

    @Test
    public void typeCyclesThroughTheFiveShapes() throws Exception
    {
        press(R.id.toggleButton9);
        // One press gives 3 and two more give 0, so the type steps by one modulo 5 from the
        // example root's starting type of 2.
        assertEquals(3, maze.root.type);
        press(R.id.toggleButton9);
        press(R.id.toggleButton9);
        assertEquals(0, maze.root.type);
        // Only the last field, the type, has changed. The rest is the example root as saved: x 0,
        // y -350, angle 0, radius 40.
        assertTrue(saved().startsWith("Start 4280191205 0 -350 0 40 0"));
    }

    @Test
    public void leavingThroughTheBannerCoversItUntilTomorrow() throws Exception
    {
        View protect = app.findViewById(R.id.adProtect);
        assertEquals(View.GONE, protect.getVisibility());
        // A tap on the banner counts as leaving the app through it. This shows the cover and
        // stores the day after today.
        app.findViewById(R.id.adView).performClick();
        assertEquals(View.VISIBLE, protect.getVisibility());
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DAY_OF_MONTH, 1);
        assertEquals(new SimpleDateFormat("yyyy_MM_dd").format(tomorrow.getTime()), app.loadFile("dates.txt"));
        // A new launch reads the stored day and shows the cover again, at the banner's height.
        MainActivity again = Start.launch();
        protect = again.findViewById(R.id.adProtect);
        assertEquals(View.VISIBLE, protect.getVisibility());
        assertEquals(again.findViewById(R.id.adView).getHeight(), protect.getHeight());
        // From the stored day on, clicks are allowed again.
        app.saveFile("dates.txt", new SimpleDateFormat("yyyy_MM_dd").format(new Date()));
        assertTrue(app.ad_can_click());
    }

    @Test
    public void parsingSkipsBlankLinesClampsDepthJumpsAndFillsMissingFields()
    {
        edit("A\n\n   B 1 2 3 4 -5 1\n  \n  C\n");
        // Blank and whitespace-only lines are dropped. B's three spaces under depth-0 A are cut to
        // one level deeper, which makes B the root's child; C's two spaces then make it B's child.
        Node b = maze.root.child.get(0);
        assertEquals("B", b.content);
        // The sixth field, -5, is taken as radius 5.
        assertEquals(5, b.radius);
        assertEquals("C", b.child.get(0).content);
        // A gives only its content, so it gets an opaque colour, radius 50 and type 0 as defaults.
        assertTrue(maze.root.color >= 0xFF000000L);
        assertEquals(50, maze.root.radius);
        assertEquals(0, maze.root.type);
        String printed = maze.content;
        // Parsing the printed text and printing it again gives the same text, so a save and reload
        // leaves a chart unchanged.
        edit(printed);
        assertEquals(printed, maze.content);
    }

    @Test
    public void savedTextReloadsUnchangedPastTheReadBuffer() throws Exception
    {
        // Two ASCII characters followed by 400 three-byte UTF-8 characters make 1202 bytes. A
        // chunk edge at byte 1024 would fall inside one of these characters, which would break the
        // equality if chunks were decoded separately.
        StringBuilder text = new StringBuilder("ab");
        for (int i = 0; i < 400; i++)
            text.append("節");
        app.saveFile("心智圖.txt", text.toString());
        assertEquals(text.toString(), app.loadFile("心智圖.txt"));
    }
}
