/*
 * Represents one flowchart node and its subtree, and draws, serializes, measures and moves that
 * subtree on an Android Canvas. Each node holds a label, an ARGB color, a position, a rotation, a
 * size, a shape type and its child list. draw recurses into children before painting itself.
 * Callers run it twice per frame: first with content_pass false for shapes and connectors, then
 * with true for labels, so every label lands above every shape. print_cont writes the indented
 * text form that Maze.fix_content reads back. get_minmax fills a shared four-element bounds list
 * across the whole recursion.
 */
package com.elsalin.flowchart2;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class Node
{
    /**
     * Drawn as the label and measured to size the shape. print_cont joins fields with spaces and
     * the parser takes field 0, so a space inside the label would shift every later field when
     * read back.
     */
    String content;
    /**
     * Holds an ARGB value. draw formats it with %08x before Color.parseColor, so 0xFF336699
     * becomes "#ff336699"; this only parses while the value fits in 32 bits.
     */
    long color;
    /**
     * x and y are tree coordinates that draw offsets by the center. angle is a rotation in
     * degrees. radius is the text size and the half-height of box shapes. type picks the shape: 0
     * circle, 1 rounded box, 2 pill, 3 diamond, 4 parallelogram; any other value draws no shape
     * and no connector, only the label.
     */
    int x,y,angle,radius,type;
    List<Node> child;
    Random rand = new Random();

    public Node(String content,long color, int x,int y,int angle,int radius,int type)
    {
        child = new ArrayList<>();
        this.content = content;
        this.color = color;
        this.x = x;
        this.y = y;
        this.angle = angle;
        this.radius = radius;
        this.type = type;
    }
    /**
     * center_x and center_y are added to every coordinate. parent_x and parent_y anchor the
     * connector, and the root passes its own x and y. s_node gets a green outline, and null
     * selects nothing. Children draw first, so this node's shape covers the parent end of each
     * child's connector.
     */
    public void draw(Canvas canvas, Paint paint,int center_x,int center_y,int parent_x,int parent_y,boolean content_pass,Node s_node)
    {
        for (int i = 0; i < child.size(); i++)
        {
            child.get(i).draw( canvas, paint, center_x, center_y, x, y, content_pass, s_node);
        }
        if (content_pass == false)
        {
            if (type == 0)
            {
                paint.setColor(Color.parseColor("#" + String.format("%08x",color)));
                paint.setStyle(Paint.Style.FILL);
                paint.setTextSize(radius);
                // Adds 20 pixels of padding to the text width. The circle's diameter equals this
                // width.
                float l_width = paint.measureText(content) + 20;
                canvas.drawCircle(center_x + x,center_y + y,l_width / 2 ,paint);

                // Arrow of line
                paint.setColor(Color.parseColor("#" + String.format("%08x", color)));
                paint.setStyle(Paint.Style.FILL);
                paint.setStrokeWidth(10);
                // The connector is not rotated and runs from the parent's center to this node's
                // center.
                canvas.drawLine(center_x + parent_x, center_y + parent_y,center_x + x,center_y + y, paint);
                float l_length = radius * 2;
                float l_offset_x = (center_x + x) - (center_x + parent_x);
                float l_offset_y = (center_y + y) - (center_y + parent_y);
                // Gives the parent-to-child direction in degrees. atan covers only -90..90, so pi
                // is added when the x offset is negative. For example, an offset of (0, 10) gives
                // 10/0 = +Infinity, atan = pi/2, which is 90 degrees.
                float l_alpha = (float)(360 * (Math.atan(l_offset_y / l_offset_x) + (l_offset_x >= 0 ? 0 : Math.PI))/2 / Math.PI);
                Path path = new Path();
                // The arrowhead tip sits radius pixels back toward the parent, at alpha-180. Its
                // two base corners sit 2*radius back at alpha-170 and alpha+170. With radius 50
                // the head is 50 to 100 pixels from the center and points at the child.
                path.moveTo((float)((center_x + x) + 1.0f / 2 * l_length * Math.cos(2 * Math.PI * (l_alpha - 180)/ 360)),
                        (float)((center_y + y) + 1.0f / 2 * l_length * Math.sin(2 * Math.PI * (l_alpha - 180)/ 360)));
                path.lineTo((float)((center_x + x) + l_length * Math.cos(2 * Math.PI * (l_alpha - 170)/ 360)),
                        (float)((center_y + y) + l_length * Math.sin(2 * Math.PI * (l_alpha - 170)/ 360)));
                path.lineTo((float)((center_x + x) + l_length * Math.cos(2 * Math.PI * (l_alpha + 170)/ 360)),
                        (float)((center_y + y) + l_length * Math.sin(2 * Math.PI * (l_alpha + 170)/ 360)));
                path.close();
                canvas.drawPath(path,paint);
                // The selection ring is a stroked copy of the filled circle, painted on top of it.
                if (s_node == this)
                {
                    paint.setColor(Color.parseColor("#66FF66"));
                    paint.setStyle(Paint.Style.STROKE);
                    paint.setStrokeWidth(10);
                    canvas.drawCircle(center_x + x,center_y + y,l_width / 2 ,paint);
                }
            }
            else
            if (type == 1 || type == 2)
            {
                paint.setColor(Color.parseColor("#" + String.format("%08x",color)));
                paint.setStyle(Paint.Style.FILL);
                paint.setTextSize(radius);
                float l_width = paint.measureText(content) + 20;
                // Box height is 2*radius, centered on y.
                float l_height = radius;
                RectF rec = new RectF((int)(center_x + x - l_width / 2),(int)(center_y + y - l_height),
                        (int)(center_x + x + l_width / 2),(int)(center_y + y + l_height));
                // Rotates about the node center and then undoes it with -angle, so the connector,
                // the arrow and every later node draw unrotated.
                canvas.rotate(angle,center_x + x,center_y + y);
                if (type == 1)
                    canvas.drawRoundRect(rec,15,15,paint);
                if (type == 2)
                    canvas.drawRoundRect(rec,l_height,l_height,paint);
                canvas.rotate(-angle,center_x + x,center_y + y);

                // Arrow of line
                paint.setColor(Color.parseColor("#" + String.format("%08x", color)));
                paint.setStyle(Paint.Style.FILL);
                paint.setStrokeWidth(10);
                canvas.drawLine(center_x + parent_x, center_y + parent_y,center_x + x,center_y + y, paint);
                float l_length = radius * 2;
                float l_offset_x = (center_x + x) - (center_x + parent_x);
                float l_offset_y = (center_y + y) - (center_y + parent_y);
                float l_alpha = (float)(360 * (Math.atan(l_offset_y / l_offset_x) + (l_offset_x >= 0 ? 0 : Math.PI))/2 / Math.PI);
                Path path = new Path();
                path.moveTo((float)((center_x + x) + 1.0f / 2 * l_length * Math.cos(2 * Math.PI * (l_alpha - 180)/ 360)),
                        (float)((center_y + y) + 1.0f / 2 * l_length * Math.sin(2 * Math.PI * (l_alpha - 180)/ 360)));
                path.lineTo((float)((center_x + x) + l_length * Math.cos(2 * Math.PI * (l_alpha - 170)/ 360)),
                        (float)((center_y + y) + l_length * Math.sin(2 * Math.PI * (l_alpha - 170)/ 360)));
                path.lineTo((float)((center_x + x) + l_length * Math.cos(2 * Math.PI * (l_alpha + 170)/ 360)),
                        (float)((center_y + y) + l_length * Math.sin(2 * Math.PI * (l_alpha + 170)/ 360)));
                path.close();
                canvas.drawPath(path,paint);
                if (s_node == this)
                {
                    paint.setColor(Color.parseColor("#66FF66"));
                    paint.setStyle(Paint.Style.STROKE);
                    paint.setStrokeWidth(10);
                    canvas.rotate(angle, center_x + x, center_y + y);
                    if (type == 1)
                        canvas.drawRoundRect(rec, 15, 15, paint);
                    if (type == 2)
                        canvas.drawRoundRect(rec, l_height, l_height, paint);
                    canvas.rotate(-angle, center_x + x, center_y + y);
                }
            }
            else
            if (type == 3 || type == 4)
            {
                paint.setColor(Color.parseColor("#" + String.format("%08x",color)));
                paint.setStyle(Paint.Style.FILL);
                paint.setTextSize(radius);
                float l_width = paint.measureText(content) + 20;
                float l_height = radius;
                Path path = new Path();
                // For width 100 and height 50, the diamond vertices are (0,-62.5), (75,0),
                // (0,62.5) and (-75,0) relative to the center. The parallelogram instead shifts
                // its top edge right and its bottom edge left by width/8.
                if (type == 3)
                    path.moveTo(center_x + x,center_y + y - l_height - l_height / 4);
                if (type == 3)
                    path.lineTo(center_x + x + l_width / 2 + l_width / 4, center_y + y);
                if (type == 3)
                    path.lineTo(center_x + x,center_y + y + l_height + l_height / 4);
                if (type == 3)
                    path.lineTo(center_x + x - l_width / 2 - l_width / 4, center_y + y);
                if (type == 4)
                    path.moveTo(center_x + x - l_width / 2 + l_width / 8, center_y + y - l_height);
                if (type == 4)
                    path.lineTo(center_x + x + l_width / 2 + l_width / 8,center_y + y - l_height);
                if (type == 4)
                    path.lineTo(center_x + x + l_width/ 2 - l_width / 8,center_y + y + l_height);
                if (type == 4)
                    path.lineTo(center_x + x - l_width / 2 - l_width / 8,center_y + y + l_height);
                path.close();
                canvas.rotate(angle,center_x + x,center_y + y);
                canvas.drawPath(path,paint);
                canvas.rotate(-angle,center_x + x,center_y + y);

                // Arrow of line
                paint.setColor(Color.parseColor("#" + String.format("%08x", color)));
                paint.setStyle(Paint.Style.FILL);
                paint.setStrokeWidth(10);
                canvas.drawLine(center_x + parent_x, center_y + parent_y,center_x + x,center_y + y, paint);
                float l_length = radius * 2;
                float l_offset_x = (center_x + x) - (center_x + parent_x);
                float l_offset_y = (center_y + y) - (center_y + parent_y);
                float l_alpha = (float)(360 * (Math.atan(l_offset_y / l_offset_x) + (l_offset_x >= 0 ? 0 : Math.PI))/2 / Math.PI);
                Path arrow = new Path();
                arrow.moveTo((float)((center_x + x) + 1.0f / 2 * l_length * Math.cos(2 * Math.PI * (l_alpha - 180)/ 360)),
                        (float)((center_y + y) + 1.0f / 2 * l_length * Math.sin(2 * Math.PI * (l_alpha - 180)/ 360)));
                arrow.lineTo((float)((center_x + x) + l_length * Math.cos(2 * Math.PI * (l_alpha - 170)/ 360)),
                        (float)((center_y + y) + l_length * Math.sin(2 * Math.PI * (l_alpha - 170)/ 360)));
                arrow.lineTo((float)((center_x + x) + l_length * Math.cos(2 * Math.PI * (l_alpha + 170)/ 360)),
                        (float)((center_y + y) + l_length * Math.sin(2 * Math.PI * (l_alpha + 170)/ 360)));
                arrow.close();
                canvas.drawPath(arrow,paint);
                // The outline re-strokes the same path under the same rotation, so it matches the
                // fill exactly.
                if (s_node == this)
                {
                    paint.setColor(Color.parseColor("#66FF66"));
                    paint.setStyle(Paint.Style.STROKE);
                    paint.setStrokeWidth(10);
                    canvas.rotate(angle,center_x + x,center_y + y);
                    if (type == 3)
                        canvas.drawPath(path, paint);
                    if (type == 4)
                        canvas.drawPath(path, paint);
                    canvas.rotate(-angle,center_x + x,center_y + y);
                }
            }
        }
        else
        {
            // Averages the low three bytes (blue, green, red) and ignores alpha. For 0xFF336699:
            // (153+102+51)/3 = 102, which is 150 or less, so the text is white.
            long l_brightness = color % 256;
            l_brightness = (color / 256 % 256) + l_brightness;
            l_brightness = (color / 256/ 256 % 256) + l_brightness;
            l_brightness = l_brightness / 3;
            if (l_brightness <= 150)
                paint.setColor(Color.parseColor("#FFFFFF"));
            else
                paint.setColor(Color.parseColor("#000000"));
            paint.setTextSize(radius);
            paint.setStyle(Paint.Style.FILL);
            float l_width = paint.measureText(content) + 20;
            canvas.rotate(angle,center_x + x,center_y + y);
            // The text starts 10 pixels inside the padded width. The baseline drops radius/4
            // (integer division) to sit roughly at mid-height.
            canvas.drawText(content, center_x + x - l_width / 2 + 10, center_y + y + radius / 4,paint);
            canvas.rotate(-angle,center_x + x,center_y + y);
        }
    }
    /**
     * Subtracts the same offset from this node and every descendant, so the given point becomes
     * the new origin.
     */
    public void update_xy(int center_x,int center_y)
    {
        x -= center_x;
        y -= center_y;
        for (int i = 0; i < child.size(); i++)
            child.get(i).update_xy(center_x,center_y);
    }
    public void print(String indent)
    {
        // Writes the same line format as print_cont to standard output.
        System.out.println(indent + this.content + " " + this.color + " " + this.x+ " " + this.y+ " "  + this.angle+ " " + this.radius+ " " + this.type);
        for (int i = 0; i < child.size(); i++)
        {
            child.get(i).print(indent + " ");
        }
    }
    /**
     * Writes a pre-order dump with one newline-terminated line per node, in the form "label color
     * x y angle radius type". Each level adds one leading space, which the parser reads back as
     * depth.
     */
    public String print_cont(String indent)
    {
        String string = indent + this.content + " " + this.color + " " + this.x+ " " + this.y+ " "  + this.angle+ " " + this.radius+ " " + this.type + "\n";
        for (int i = 0; i < child.size(); i++)
        {
            string += child.get(i).print_cont(indent + " ");
        }
        return string;
    }
    /**
     * Removes every descendant from list and clears the child links. The node itself stays in list
     * and in its parent.
     */
    public void delete(List <Node> list)
    {
        for (int i = 0; i < child.size(); i++)
        {
            list.remove(child.get(i));
            child.get(i).delete(list);
        }
        child.clear();
    }

    /**
     * Indices 0 to 3 hold min x, max x, min y and max y, and the caller seeds them with MAX_VALUE
     * or MIN_VALUE. The padded text width serves as the margin on both axes. For example, x = 100
     * and width 80 extend the x range to 20..180. The same list is returned.
     */
    public List<Integer>get_minmax(List <Integer> min_max_xy)
    {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setAntiAlias(true);
        paint.setTextSize(radius);
        paint.setStyle(Paint.Style.FILL);
        float l_width = paint.measureText(content) + 20;
        min_max_xy.set(0,x - l_width < min_max_xy.get(0) ? (int)(x - l_width) : min_max_xy.get(0));
        min_max_xy.set(1,x + l_width > min_max_xy.get(1) ? (int)(x + l_width) : min_max_xy.get(1));
        min_max_xy.set(2,y - l_width < min_max_xy.get(2) ? (int)(y - l_width) : min_max_xy.get(2));
        min_max_xy.set(3,y + l_width > min_max_xy.get(3) ? (int)(y + l_width) : min_max_xy.get(3));
        for (int i = 0; i < child.size(); i++)
            child.get(i).get_minmax(min_max_xy);
        return min_max_xy;
    }
}
