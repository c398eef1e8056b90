package com.elsalin.flowchart2;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Random;

/**
 * View that parses an indented text outline in content into a tree of Node and draws it. list
 * holds every parsed or added node in order, and select indexes it.
 */
public class Maze extends View
{
    Node root;
    int shift_x,shift_y;
    int center_x,center_y;
    int width,height;
    Random rand = new Random();
    boolean init;
    List <Node> list;
    String content ="";
    int select;
    String last_content ="";

    public Maze(Context context) {
        super(context);
    }

    public Maze(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Maze(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public Maze(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setAntiAlias(true);
        // Parsing runs only on the first draw after creation or after initial_all. Later draws
        // reuse the tree and only recompute the centre from the current size and shift.
        if (!init)
        {
            shift_x = 0;
            shift_y = 0;
            width = getWidth();
            height = getHeight();
            list = new ArrayList <>();
            fix_content();
            select = 0;
            init = true;
        }
        center_x = getWidth() / 2 + shift_x;
        center_y = getHeight() / 2 + shift_y;
        try
        {
            // Shapes, lines and arrows go in the first pass and labels in the second, so no shape
            // drawn later covers a label. Any exception, such as a bad color, skips the rest of
            // this frame, including update_content.
            root.draw(canvas, paint,center_x,center_y,root.x,root.y,false, list.get(select));
            root.draw(canvas, paint,center_x,center_y,root.x,root.y,true, list.get(select));
            // Writes the tree back to content after each draw, so a later reparse keeps nodes that
            // were added, deleted or moved. last_content keeps the previous text.
            update_content();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    void initial_all()
    {
        init = false;
        postInvalidate();
    }

    void fix_content()
    {
        // l_node[d] holds the last node seen at depth d. Depth is clamped to last + 1, so the list
        // grows by at most one per line and slot d - 1 is always on the current path. A later
        // depth-0 line replaces root, and earlier roots stay in list but leave the drawn tree.
        List <Node> l_node = new ArrayList<>();
        int l_last_no = -1;
        // Each line is one node. Leading spaces give its depth, then come the fields content color
        // x y angle radius type. split drops trailing empty strings, so the final newline from
        // print_cont adds no node. Blank lines add no node either, unless the whole content is
        // blank: then it still yields one root with default fields.
        String [] l_splited = content.split("\n");
        for (int l_i = 0 ; l_i < l_splited.length ; l_i ++)
        {
            String l_line = l_splited[l_i].trim();                          // Cut head and tail blank.
            if (l_line.isEmpty() && !content.trim().isEmpty())
                continue;
            // The index of the trimmed text equals the count of leading spaces.
            int l_depth = l_splited[l_i].indexOf(l_line);
            // For example, depths 0 then 3 become 0 then 1.
            if (l_depth > l_last_no + 1)
                l_depth = l_last_no + 1;                                    // Avoid cross layer enter
            if (l_depth != 0)
                l_splited[l_i] = String.format("%" + l_depth + "s", "");    // Generate number of blank.
            else
                l_splited[l_i] = "";
            l_splited[l_i] += l_line;
            System.out.println(l_splited[l_i]);
            // Fields are split on single spaces, so a label cannot hold a space. Doubled spaces
            // give empty fields, which fall back to the defaults below.
            String [] l_array = l_line.split(" ");
            String l_content;
            try
            {
                l_content = l_array[0];
            }
            catch (Exception e)
            {
                l_content = "node";
                e.printStackTrace();
            }
            long l_color;
            try
            {
                l_color = Long.parseLong(l_array[1]);
            }
            catch (Exception e)
            {
                // Generate 0xFFxxxxxx color.
                l_color = 0xFF000000L;
                // A random RGB below 0x1000000 added to opaque alpha gives 0xFFrrggbb, e.g.
                // 0xFF000000 + 0x336699 = 0xFF336699.
                l_color += rand.nextInt(0x1000000);

                e.printStackTrace();
            }
            int l_x;
            try
            {
                l_x = Integer.parseInt(l_array[2]);
            }
            catch (Exception e)
            {
                l_x = 0;
                e.printStackTrace();
            }
            int l_y;
            try
            {
                l_y = Integer.parseInt(l_array[3]);
            }
            catch (Exception e)
            {
                l_y = 0;
                e.printStackTrace();
            }
            int l_angle;
            try
            {
                l_angle = Integer.parseInt(l_array[4]);
            }
            catch (Exception e)
            {
                l_angle = 0;
                e.printStackTrace();
            }
            int l_radius;
            try
            {
                l_radius = Math.abs(Integer.parseInt(l_array[5]));
            }
            catch (Exception e)
            {
                l_radius = 50;
                e.printStackTrace();
            }
            int l_type;
            try
            {
                l_type = Integer.parseInt(l_array[6]);
            }
            catch (Exception e)
            {
                l_type = 0;
                e.printStackTrace();
            }
            // Instancialize a node.
            Node l_new_node = new Node(l_content,l_color,l_x,l_y,l_angle,l_radius,l_type);
            // Expand list
            if (l_node.size() < l_depth + 1)
                l_node.add(l_new_node);
            // Set value
            l_node.set(l_depth,l_new_node);
            // Insert to tree
            if (l_depth == 0)
                root = l_new_node;
            else
                l_node.get(l_depth - 1).child.add(l_new_node);
            // Tracing jump depth
            l_last_no = l_depth;
            // Append to a list
            list.add(l_new_node);
        }
    }

    void update_content()
    {
        last_content = content;
        content = root.print_cont("");
    }

    /**
     * Walks a spiral from the selected node in 10 degree steps, moving one step further out each
     * full turn. It stops at the first spot that is at least one step from every other node. step
     * is 1.5 times the padded label width, e.g. width 80 gives (80 + 20) / 2 * 3 = 150.
     */
    public void add_child()
    {
        Node l_node = list.get(select);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setAntiAlias(true);
        paint.setTextSize(l_node.radius);
        float l_width = paint.measureText(l_node.content);
        int l_step = (int)((l_width + 20)/2 * 3);  // Distance step of generate child node.
        float l_angle = 0;                         // Angle of generate child node, in radians.
        int l_distance = l_step;                   // Distance of generate child node.
        int l_x;
        int l_y;
        while (true)
        {
            l_x = (int)(l_node.x + l_distance * Math.cos(l_angle));
            l_y = (int)(l_node.y + l_distance * Math.sin(l_angle));
            boolean l_pass = true;
            for (int l_i = 0 ; l_i < list.size() ; l_i ++)
            {
                if (list.get(l_i) != l_node)    // Not compare with itself.
                {
                    // Squared distances are compared, so no square root is needed.
                    if (Math.pow(Math.abs(l_x - list.get(l_i).x), 2) + Math.pow(Math.abs(l_y - list.get(l_i).y), 2) < l_step * l_step)
                    {
                        l_pass = false;
                        break;
                    }
                }
            }
            if (l_pass == true)
                break;
            l_angle = (float)(l_angle + Math.toRadians(10)); // Step 10 degree.
            if (l_angle >= 2 * Math.PI)                      // One cycle, 0 degree - 360 degree.
            {
                l_angle = (float)(l_angle - 2 * Math.PI);
                l_distance += l_step;
            }
        }
        // New node
        Node l_new_node = new Node("new",l_node.color,l_x,l_y,
                l_node.angle,l_node.radius,l_node.type);
        // Assemble relationship
        l_node.child.add(l_new_node);
        // The child goes at the end of list, after its parent. select stays on the parent.
        list.add(l_new_node);
    }

    /**
     * Removes the selected node, hands its children to its parent and selects the parent. The root
     * has no parent, so nothing is removed and select returns to 0.
     */
    public void del_child()
    {
        Node l_node = list.get(select);
        for (int i = 0 ; i < list.size() ; i ++)
        {
            for (int j = 0 ; j < list.get(i).child.size() ; j ++)
            {
                // Removing from list before list.get(i) relies on every parent preceding its
                // children in list, which preorder parsing and appending in add_child keep.
                // Otherwise i would shift to another node.
                if (list.get(i).child.get(j) == l_node)
                {
                    // Reconnection parent and children
                    for (int k = 0 ; k < l_node.child.size() ; k ++)
                    {
                        list.get(i).child.add(l_node.child.get(k));
                    }
                    // Delete child node from list
                    list.remove(l_node);
                    // Delete child node from parent node
                    list.get(i).child.remove(l_node);
                    // Move selection to parent node
                    l_node = list.get(i);
                    // Adjust selection index
                    for (int k = 0 ; k < list.size() ; k ++)
                    {
                        if (list.get(k) == l_node)
                        {
                            select = k;
                            break;
                        }
                    }
                    // Returns at once, because the child lists being scanned have just changed.
                    return;
                }
            }
        }
        // Delete root node
        select = 0;
    }

    public static String getTimeName()
    {
        //用于时间转字符串
        Date date = new Date(System.currentTimeMillis());
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss");
        //生成随机数
        Random random = new Random();
        // A random suffix from 0 to 998 is appended with no separator.
        return simpleDateFormat.format(date) + random.nextInt(999);
    }

    /**
     * Renders the whole tree, with nothing selected, into vBitmap sized to its bounds plus a
     * 50-pixel margin. Using -min as origin maps bounds -200..300 to -250..350, a 600-wide bitmap
     * where x -200 lands at column 50. ARGB_8888 keeps alpha, so a background_color of
     * Color.TRANSPARENT leaves the background transparent.
     */
    void save_paint(int background_color)
    {
        // Find min max y x to fit size of bitmap
        List <Integer> l_min_max_xy = new ArrayList<>();
        l_min_max_xy.add(Integer.MAX_VALUE);        // min x
        l_min_max_xy.add(Integer.MIN_VALUE);        // max x
        l_min_max_xy.add(Integer.MAX_VALUE);        // min y
        l_min_max_xy.add(Integer.MIN_VALUE);        // max y
        root.get_minmax(l_min_max_xy);
        l_min_max_xy.set(0,l_min_max_xy.get(0) - 50);
        l_min_max_xy.set(1,l_min_max_xy.get(1) + 50);
        l_min_max_xy.set(2,l_min_max_xy.get(2) - 50);
        l_min_max_xy.set(3,l_min_max_xy.get(3) + 50);
        // Create bitmap
        vBitmap = Bitmap.createBitmap(l_min_max_xy.get(1) - l_min_max_xy.get(0), l_min_max_xy.get(3) - l_min_max_xy.get(2), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(vBitmap);
        canvas.drawColor(background_color);
        Paint pen = new Paint(Paint.ANTI_ALIAS_FLAG);
        pen.setAntiAlias(true);
        root.draw(canvas, pen,-l_min_max_xy.get(0),-l_min_max_xy.get(2),root.x,root.y,false,null);
        root.draw(canvas, pen,-l_min_max_xy.get(0),-l_min_max_xy.get(2),root.x,root.y,true,null);
    }
    Bitmap vBitmap;
}
