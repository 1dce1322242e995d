/*
 * Draws a badminton half court scaled from court units to pixels, in one of two modes. TRAINING
 * mode shows an info panel (four text rows, a progress bar, start/pause and stop buttons),
 * coloured training points, player images and a countdown ring. SELECT_POINT mode shows a snapping
 * grid and lets touches place one of two selectable points. onDraw rebuilds all geometry (mult,
 * rectangles, line segments, grid, buttons, text size) only when the canvas clip bounds differ
 * from the cached left/top/right/bottom; setMode and setReverse reset that cache to force a
 * rebuild. Touches in TRAINING go through a GestureDetector whose single tap calls the
 * OnButtonsClick listener.
 */
package com.jalvotra.badmintoncourttraining;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.jalvotra.badmintoncourttraining.train.Point;

import java.util.List;

/**
 * Every court constant is in court units, and mult converts them to pixels; FIELD_WIDTH and
 * FIELD_HEIGHT plus one OFFSET margin on each side (7.10 x 7.70 units) is the area fitted into the
 * view.
 */
public class BadmintonField extends View implements GestureDetector.OnGestureListener {

    /**
     * Default coordinates for the two selectable points; only the first pair seeds selectedPoint1
     * here.
     */
    public static final float START_POSITION_X1             = 0;
    public static final float START_POSITION_Y1             = 0;
    public static final float START_POSITION_X2             = 6.10f;
    public static final float START_POSITION_Y2             = 0;

    private static final float FIELD_WIDTH                  = 6.10f;
    private static final float FIELD_HEIGHT                 = 6.70f;
    /**
     * Passed to the FieldGrid as its X and Y step spacing after scaling by mult.
     */
    private static final float STEP_X                       = 0.64f;    // step between X-lines
    private static final float STEP_Y                       = 0.98f;    // step between Y-lines
    private static final float BACK_LINE                    = 5.94f;    // back line
    private static final float LEFT_LINE                    = 0.46f;    // left line
    private static final float MIDDLE_LINE                  = 3.05f;    // middle line
    private static final float RIGHT_LINE                   = 5.64f;    // right line
    private static final float FRONT_LINE                   = 1.98f;    // front line

    /**
     * Margin in units kept on every side of the court lines, which is why layout code always adds
     * 1 (2 x 0.5) to the field sizes.
     */
    private static final float OFFSET                       = 0.5f;     // offset from [0, 0]

    /**
     * Shares of the content size kept free for the info and button panels; see
     * setTrainingFieldRect for how each one shrinks the field.
     */
    private static final float PERCENT_FREE_WIDTH           = 0.40f;    // minimal free width share in horizontal view
    private static final float PERCENT_FREE_HEIGHT          = 0.25f;    // minimal free height share in vertical view
    private static final float PERCENT_INFO_HEIGHT          = 0.60f;    // information height share in horizontal view

    /**
     * Pixel inset applied to the left of text rows and to both sides of the progress bar.
     */
    private static final int INFO_OFFSET                    = 20;

    /**
     * Countdown starts at this number and drops to 1 as the timer progress approaches 1.
     */
    public static final int TIMER_COUNT = 5;
    private static String COLOR_BACKGROUND                  = "#6A8AD4";
    private static String COLOR_LIGHT_ORANGE                = "#FFB833";
    private static String COLOR_GRAY                        = "#CCCCCC";

    /**
     * Stroke width of court lines is mult*LINE_SIZE, so a mult of 100 gives 10-pixel lines.
     */
    private static final float LINE_SIZE                    = 0.1f;     // line size - value for multiply
    /**
     * Point diameter in units; drawn circles therefore have radius mult*0.5.
     */
    private static final float POINT_SIZE                   = 1.0f;

    /**
     * Intermediate points are drawn at this fraction of the normal point diameter.
     */
    private static final float INTERMEDIATE_POINT_SIZE      = 0.6f;

    private static String COLOR_PLAYER_1                    = "#FF9900";
    private static String COLOR_PLAYER_2                    = "#5DE100";

    /**
     * Alpha values: current points nearly opaque, next points at 140 of 255 so they read as
     * fainter previews.
     */
    private static int POINT_ALPHA                          = 240;      // for points
    private static int NEXT_POINT_ALPHA                     = 140;      // for next points

    /**
     * TRAINING draws the info panel, points, players and timer; SELECT_POINT draws the grid and
     * the selected points, and touches move the selection.
     */
    public enum FieldMode {
        TRAINING,
        SELECT_POINT
    }

    /**
     * onShowInfo is called on every touch release in TRAINING and when training stops or pauses
     * while the info panel is hidden; start and stop come from single taps on the buttons.
     */
    public interface OnButtonsClick {
        void onShowInfo();
        void onStartClick();
        void onStopClick();
    }

    private OnButtonsClick onButtonsClick;

    // informations
    private Rect contentRect        = new Rect();
    /**
     * Area holding the court and its margin; all court drawing and touch conversion are relative
     * to its top-left corner.
     */
    private Rect fieldRect          = new Rect();

    /**
     * Info panel area, above the court in vertical layouts and to its right in horizontal ones.
     */
    private Rect infoRect           = new Rect();
    /**
     * Row holding the two buttons, below the court or below the info panel.
     */
    private Rect buttonsRect        = new Rect();
    private Rect buttonStartRect    = new Rect();
    private Rect buttonStopRect     = new Rect();
    /**
     * Source rectangle inside the button bitmaps, sized from the start bitmap's height.
     */
    private Rect buttonImageRect    = new Rect();
    private Rect playerRect         = new Rect();
    private Rect playerImageRect    = new Rect();
    /**
     * Slots 0 to 3 hold text1 to text4 and slot 4 holds the progress bar.
     */
    private Rect[] infoRects        = new Rect[5];
    private Rect progressRect1 = new Rect(), progressRect2 = new Rect();

    // multiplyer for drawing on canvas
    private float mult;

    /**
     * Cached clip bounds of the last layout; -1 never matches a real bound, so it forces the next
     * onDraw to rebuild.
     */
    private float left              = -1;
    private float top               = -1;
    private float right             = -1;
    private float bottom            = -1;

    // field mode
    private FieldMode mode = FieldMode.TRAINING;

    // field grid to select the next index
    private FieldGrid fieldGrid = new FieldGrid(10, 10);
    /**
     * Flat x0,y0,x1,y1 list for canvas.drawLines, nine segments: four court edges, front and back
     * lines, left line, middle line (from front line to the bottom) and right line.
     */
    private float[] linePoints; // drawable lines

    // selected parameter
    private boolean selectFirstPoint    = true;
    private Point selectedPoint1        = new Point(START_POSITION_X1, START_POSITION_Y1);
    private Point selectedPoint2        = new Point(0f, 0f);

    // active training parameters
    private boolean twoPlayers;
    /**
     * When set, SELECT_POINT draws only the point currently being chosen.
     */
    private boolean intermediate;
    private Point point1            = new Point(false);
    private Point point2            = new Point(false);

    private Point nextPoint1        = new Point(false);
    private Point nextPoint2        = new Point(false);

    private Point player1           = new Point(false);
    private Point player2           = new Point(false);

    /**
     * Either list may be null; null lists are simply skipped when drawing.
     */
    private List<Point> intermediatePoints1;
    private List<Point> intermediatePoints2;

    //игра активна(кнопка Start нажата)
    private boolean active;
    /**
     * Only changes which icon the start slot shows and whether onShowInfo fires.
     */
    private boolean pause;
    /**
     * True only while a down or move touch lies inside the button, selecting the pressed bitmap
     * variant.
     */
    private boolean buttonStartPressed;
    private boolean buttonStopPressed;

    //отображение таймера
    private boolean timerActive;
    /**
     * Fraction 0..1 of the timer ring that is filled; setTimerProgress keeps it in range.
     */
    private float timerProgress;
    private int timerNum = TIMER_COUNT;

    /**
     * When false, TRAINING draws no buttons, text or progress, and the next touch release only
     * asks for the info to be shown.
     */
    private boolean infoVisible = true;

    // text
    private String text1, text2, text3, text4, maxText;

    // reverse view of field
    private boolean reverse;

    // progress
    private float progress = 0;

    // paints
    private Paint backgroundPaint;
    private Paint linePaint;
    private Paint pointPaint1, pointPaint2;
    private Paint nextPointPaint1, nextPointPaint2;
    private Paint gridPaint;
    private Paint textPaint;
    private Paint progressPaint1, progressPaint2;
    private Paint timerPaint1, timerPaint2, timerPaint3;
    private Paint timerNumPaint;

    // touch definition
    private GestureDetector gestureDetector;

    // bitmaps
    private Bitmap startBitmap1, startBitmap2, pauseBitmap1, pauseBitmap2, stopBitmap1, stopBitmap2;
    private Bitmap playerBitmap, playerBitmap1, playerBitmap2;

    public BadmintonField(Context context) {
        super(context);
    }

    /**
     * Paints, bitmaps, the gesture detector and the info rectangles are all created here, once per
     * view, with this view as the detector's listener.
     */
    public BadmintonField(Context context, AttributeSet attrs) {
        super(context, attrs);

        // The array starts with null slots, so each Rect must be created before setInfoRects calls
        // set on it.
        for (int i = 0; i < infoRects.length; i++) {
            infoRects[i] = new Rect();
        }

        // background paint
        backgroundPaint = new Paint();
        backgroundPaint.setColor(Color.parseColor(COLOR_BACKGROUND));
        backgroundPaint.setStyle(Paint.Style.FILL);

        // line paint
        linePaint = new Paint();
        linePaint.setColor(Color.WHITE);
        linePaint.setStyle(Paint.Style.FILL);

        // point paint
        pointPaint1 = new Paint();
        // Point paints share the player colour and differ only in alpha, so current and next
        // points of a player have the same hue.
        pointPaint1.setColor(getAlphaColor(COLOR_PLAYER_1, POINT_ALPHA));
        pointPaint1.setStyle(Paint.Style.FILL);

        pointPaint2 = new Paint();
        pointPaint2.setColor(getAlphaColor(COLOR_PLAYER_2, POINT_ALPHA));
        pointPaint2.setStyle(Paint.Style.FILL);

        // next point paint
        nextPointPaint1 = new Paint();
        nextPointPaint1.setColor(getAlphaColor(COLOR_PLAYER_1, NEXT_POINT_ALPHA));
        nextPointPaint1.setStyle(Paint.Style.FILL);

        nextPointPaint2 = new Paint();
        nextPointPaint2.setColor(getAlphaColor(COLOR_PLAYER_2, NEXT_POINT_ALPHA));
        nextPointPaint2.setStyle(Paint.Style.FILL);

        // grid paint
        gridPaint = new Paint();
        gridPaint.setColor(Color.parseColor(COLOR_GRAY));
        gridPaint.setStyle(Paint.Style.FILL);
        // One-pixel grid lines stay thin regardless of mult, unlike the court lines.
        gridPaint.setStrokeWidth(1);

        // text paint
        textPaint = new Paint();
        textPaint.setColor(Color.WHITE);

        // progress paint
        progressPaint1 = new Paint();
        progressPaint1.setColor(Color.parseColor(COLOR_GRAY));

        progressPaint2 = new Paint();
        progressPaint2.setColor(Color.parseColor(COLOR_LIGHT_ORANGE));

        // timer paints
        timerPaint1 = new Paint();
        timerPaint1.setColor(Color.WHITE);
        timerPaint1.setStyle(Paint.Style.FILL);

        timerPaint2 = new Paint();
        timerPaint2.setColor(Color.parseColor(COLOR_LIGHT_ORANGE));
        timerPaint2.setStyle(Paint.Style.FILL);

        timerPaint3 = new Paint();
        timerPaint3.setColor(Color.parseColor(COLOR_GRAY));
        timerPaint3.setStyle(Paint.Style.FILL);

        timerNumPaint = new Paint();
        timerNumPaint.setColor(Color.WHITE);

        // touch
        gestureDetector = new GestureDetector(context, this);

        // images
        startBitmap1 = BitmapFactory.decodeResource(getResources(), R.drawable.start1);
        startBitmap2 = BitmapFactory.decodeResource(getResources(), R.drawable.start2);
        pauseBitmap1 = BitmapFactory.decodeResource(getResources(), R.drawable.pause1);
        pauseBitmap2 = BitmapFactory.decodeResource(getResources(), R.drawable.pause2);
        stopBitmap1  = BitmapFactory.decodeResource(getResources(), R.drawable.stop1);
        stopBitmap2  = BitmapFactory.decodeResource(getResources(), R.drawable.stop2);

        playerBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.player);
        playerBitmap1 = BitmapFactory.decodeResource(getResources(), R.drawable.player1);
        playerBitmap2 = BitmapFactory.decodeResource(getResources(), R.drawable.player2);
    }

    public BadmintonField(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * The listener is optional; every call site checks it for null.
     */
    public void setOnButtonClick(OnButtonsClick onButtonsClick) {
        this.onButtonsClick = onButtonsClick;
    }



    /**
     * Returns early while the content height is 0, which avoids dividing by zero in the
     * aspect-ratio test before the view has a size; mult and the rectangles keep their previous
     * values.
     */
    private void setFieldRect() {
        if (contentRect.height() == 0) {
            return;
        }

        switch (mode) {
            case TRAINING:
                setTrainingFieldRect();
                setInfoRects();
                break;
            case SELECT_POINT:
                setSelectPointFieldRect();
                break;
        }
    }

    /**
     * Picks vertical or horizontal layout by content aspect ratio and fits the field first, then
     * shrinks it if the panel space is too small. Example: 710x1000 content gives ratio 0.71,
     * vertical; mult = 710/7.10 = 100 leaves 1000 - 770 = 230 px, under 25% (250), so mult =
     * 750/7.70 = 97.4, top band = 125 and side inset = 9. A 1200x770 content is horizontal: mult =
     * 100, free width 490 is not under 480, so the field spans 0..710 and the info panel starts at
     * 711.
     */
    private void setTrainingFieldRect() {
        // define mult
        if ((float) contentRect.width()/contentRect.height() <= 0.9166667f) {
            // vertical view
            mult = contentRect.width()/(FIELD_WIDTH + 1);

            // Free space left over is split equally above (info) and below (buttons) the field.
            if (contentRect.height() - mult*(FIELD_HEIGHT + 1) < contentRect.height()*PERCENT_FREE_HEIGHT) {
                mult = (contentRect.height()*(1 - PERCENT_FREE_HEIGHT))/(FIELD_HEIGHT + 1);
                int top  = (int)((contentRect.height()*PERCENT_FREE_HEIGHT)/2);
                int left = (int)((contentRect.width() - mult*(FIELD_WIDTH + 1))/2);
                fieldRect.set(contentRect.left + left, contentRect.top + top, contentRect.right - left, contentRect.bottom - top);
                infoRect.set(contentRect.left, contentRect.top, contentRect.right, contentRect.top + top - 1);
                buttonsRect.set(contentRect.left, contentRect.bottom - top + 1, contentRect.right, contentRect.bottom);
            } else {
                // Field already leaves enough height, so it spans the full width and is centred
                // vertically with the info band above and buttons below.
                int top = (int)((contentRect.height() - mult*(FIELD_HEIGHT + 1))/2);
                fieldRect.set(contentRect.left, contentRect.top + top, contentRect.right, contentRect.bottom - top);
                infoRect.set(contentRect.left, contentRect.top, contentRect.right, contentRect.top + top - 1);
                buttonsRect.set(contentRect.left, contentRect.bottom - top + 1, contentRect.right, contentRect.bottom);
            }
        } else {
            // horizontal view
            mult = contentRect.height()/(FIELD_HEIGHT + 1);

            // Horizontal layout keeps the field on the left; the info panel gets the top 60% of
            // the height to its right and the buttons the rest.
            if (contentRect.width() - mult*(FIELD_WIDTH + 1) < contentRect.width()*PERCENT_FREE_WIDTH) {
                // if free space is too small - shrink the field
                mult = (contentRect.width() - contentRect.width()*PERCENT_FREE_WIDTH)/(FIELD_WIDTH + 1);
                int top  = (int)((contentRect.height() - mult*(FIELD_HEIGHT + 1))/2);
                int left = (int)((contentRect.left + mult*(FIELD_WIDTH + 1)));
                fieldRect.set(contentRect.left, contentRect.top + top, left, contentRect.bottom - top);
                infoRect.set(left + 1, contentRect.top, contentRect.right, contentRect.top + (int)(contentRect.height()*PERCENT_INFO_HEIGHT));
                buttonsRect.set(left + 1, contentRect.top + (int)(contentRect.height()*PERCENT_INFO_HEIGHT) - 1, contentRect.right, contentRect.bottom);
            } else {
                int left = contentRect.left + (int)(mult*(FIELD_WIDTH + 1));
                infoRect.set(left + 1, contentRect.top, contentRect.right, contentRect.top + (int)(contentRect.height()*PERCENT_INFO_HEIGHT));
                buttonsRect.set(left + 1, contentRect.top + (int)(contentRect.height()*PERCENT_INFO_HEIGHT) + 1, contentRect.right, contentRect.bottom);
                fieldRect.set(contentRect.left, contentRect.top, left, contentRect.bottom);
            }
        }
    }

    /**
     * Only centres the field in the view, with no info or button areas, using the same aspect
     * threshold as training layout: narrow views fit the width, wide views fit the height.
     */
    private void setSelectPointFieldRect() {
        if((float) contentRect.width()/contentRect.height() <= 0.9166667f) {
            mult = contentRect.width()/(FIELD_WIDTH + 1);
            int top  = (int)((contentRect.height() - mult*(FIELD_HEIGHT + 1))/2);
            fieldRect.set(contentRect.left, contentRect.top + top, contentRect.right, contentRect.bottom - top);
        } else {
            mult = contentRect.height()/(FIELD_HEIGHT + 1);
            int left = (int)((contentRect.width() - mult*(FIELD_WIDTH + 1))/2);
            fieldRect.set(contentRect.left + left, contentRect.top, contentRect.right - left, contentRect.bottom);
        }
    }

    /**
     * Lays out the start and stop buttons as equal squares with three equal gaps (gap, start, gap,
     * stop, gap) across buttonsRect. Example: a 490-wide row and a 100-pixel image give gaps of
     * (490 - 200)/3 = 96, start at 96..195 and stop from 292 to 393.
     */
    private void setButtonRect() {
        // get the image source rect
        buttonImageRect.set(0, 0, startBitmap1.getHeight() - 1, startBitmap1.getHeight() - 1);

        // get two points for buttons based on height of buttons row

        int imageSize;
        // The image is never drawn taller than the button row.
        if (startBitmap1.getHeight() > buttonsRect.height()) {
            imageSize = buttonsRect.height();
        } else {
            imageSize = startBitmap1.getHeight();
        }

        int buttonOffset = (buttonsRect.width() - imageSize*2)/3;
        int imageOffset  = (buttonsRect.height() - imageSize)/2;

        buttonStartRect.set(buttonsRect.left + buttonOffset, buttonsRect.top + imageOffset,
                buttonsRect.left + buttonOffset + imageSize - 1, buttonsRect.bottom - imageOffset);

        buttonStopRect.set(buttonsRect.left + buttonOffset*2 + imageSize, buttonsRect.top + imageOffset,
                buttonsRect.right - buttonOffset, buttonsRect.bottom - imageOffset);
    }

    /**
     * Wide panels (width at least twice the height) use two columns split at 52% for the four
     * texts and a full-width bottom row for progress; otherwise the five slots are stacked in
     * equal rows.
     */
    private void setInfoRects() {
        if (infoRect.width() >= 2*infoRect.height()) {
            // 2 x 3 on the page
            int ysize = infoRect.height()/3;
            // A two-pixel gap separates the columns: the left slot ends at x-1 and the right one
            // starts at x+1.
            int x = (int)(infoRect.left + infoRect.width()*0.52);
            infoRects[0].set(infoRect.left               , infoRect.top     , x - 1           , infoRect.top + ysize - 1);
            infoRects[1].set(x + 1                       , infoRect.top     , infoRect.right  , infoRect.top + ysize - 1);
            infoRects[2].set(infoRect.left               , infoRect.top+ysize     , x - 1           , infoRect.top + 2*ysize - 1);
            infoRects[3].set(x + 1                       , infoRect.top+ysize     , infoRect.right  , infoRect.top + 2*ysize - 1);
            infoRects[4].set(infoRect.left               , infoRect.top+2*ysize   , infoRect.right  , infoRect.bottom);
        } else {
            // 1 x 5 on the page
            int ysize = infoRect.height()/infoRects.length;
            for (int i = 0; i < infoRects.length; i++) {
                infoRects[i].set(infoRect.left, infoRect.top + ysize * i, infoRect.right, infoRect.top + ysize * i + ysize - 1);
            }
        }
    }

    /**
     * Edges count as inside, matching Rect bounds set inclusively elsewhere.
     */
    private boolean pointInButton(Rect buttonRect, float xpos, float ypos) {
        return xpos >= buttonRect.left && ypos >= buttonRect.top && xpos <= buttonRect.right && ypos <= buttonRect.bottom;
    }

    /**
     * Grows textPaint size from 2 upward and stops at the first size where maxText's bounds no
     * longer fit rect, or at 999; all four text rows use this size. With maxText null the size is
     * left unchanged, and since this runs only during a layout rebuild, setMaxText has to be
     * called before that rebuild to take effect.
     */
    private void setTextSize(Rect rect) {

        if (maxText != null) {

            int maxHeight = rect.height();
            int maxWidth = rect.width();
            Rect textRect = new Rect();

            for (int textSize = 2; textSize < 1000; textSize++) {
                textPaint.setTextSize(textSize);
                textPaint.getTextBounds(maxText, 0, maxText.length(), textRect);
                if (textRect.height() > maxHeight || textRect.width() > maxWidth) {
                    break;
                }
            }
        }
    }

    /**
     * Fills the grid with the lines a touch can snap to: the view edges of the field, the
     * margin-inset court edges, the left, middle and right lines in x and the front and back lines
     * in y; offset is the margin in pixels.
     */
    private void setFieldGrid(float offset) {
        float stepX = mult*STEP_X;
        float stepY = mult*STEP_Y;

        fieldGrid.setStepX(stepX);
        fieldGrid.setStepY(stepY);

        fieldGrid.clear();

        fieldGrid.addX(fieldRect.left);
        fieldGrid.addX(fieldRect.left + offset);
        fieldGrid.addX(fieldRect.left + offset + mult*LEFT_LINE);
        fieldGrid.addX(fieldRect.left + offset + mult*MIDDLE_LINE);
        fieldGrid.addX(fieldRect.left + offset + mult*RIGHT_LINE);
        fieldGrid.addX(fieldRect.right - offset);
        fieldGrid.addX(fieldRect.right);

        fieldGrid.addY(fieldRect.top);
        fieldGrid.addY(fieldRect.top + offset);
        fieldGrid.addY(fieldRect.top + offset + mult*FRONT_LINE);
        fieldGrid.addY(fieldRect.top + offset + mult*BACK_LINE);
        fieldGrid.addY(fieldRect.bottom - offset);
        fieldGrid.addY(fieldRect.bottom);
    }

    /**
     * Maps court units to pixels as fieldRect origin + margin + value*mult, e.g. x 3.05 with mult
     * 100 and left 0 gives 50 + 305 = 355. Reverse (TRAINING only) mirrors both axes about the
     * field centre: 710 - 50 - 305 = 355, so the centre line maps to itself.
     */
    private void drawPoint(Canvas canvas, Point point, Paint pointPaint) {
        // With POINT_SIZE 1 this equals the court margin, so a point at 0,0 sits on the court
        // corner.
        float offset = OFFSET*POINT_SIZE*mult;

        if (reverse && mode == FieldMode.TRAINING) {
            // reverse field view
            canvas.drawCircle(fieldRect.left + (fieldRect.width() - offset - point.getX()*mult), fieldRect.top + (fieldRect.height() - offset - point.getY()*mult), POINT_SIZE*mult*0.5f, pointPaint);
        } else {
            // regular field view
            canvas.drawCircle(fieldRect.left + offset + point.getX()*mult, fieldRect.top + offset + point.getY()*mult, POINT_SIZE*mult*0.5f, pointPaint);
        }
    }

    /**
     * Same mapping as drawPoint, only with a radius of INTERMEDIATE_POINT_SIZE times the normal
     * one.
     */
    private void drawIntermediatePoint(Canvas canvas, Point point, Paint pointPaint) {
        float offset = OFFSET*POINT_SIZE*mult;

        if (reverse && mode == FieldMode.TRAINING) {
            // reverse field view
            canvas.drawCircle(fieldRect.left + (fieldRect.width() - offset - point.getX()*mult), fieldRect.top + (fieldRect.height() - offset - point.getY()*mult), (INTERMEDIATE_POINT_SIZE)*POINT_SIZE*mult*0.5f, pointPaint);
        } else {
            // regular field view
            canvas.drawCircle(fieldRect.left + offset + point.getX()*mult, fieldRect.top + offset + point.getY()*mult, (INTERMEDIATE_POINT_SIZE)*POINT_SIZE*mult*0.5f, pointPaint);
        }
    }

    /**
     * Draws the player image in a square of side 2*size (one point diameter) centred on the same
     * pixel position drawPoint would use; one-player training uses the generic image, two-player
     * training uses one image per player.
     */
    private void drawPlayer(Canvas canvas, Point point, boolean first) {

        Bitmap bitmap;
        if (twoPlayers == false) {
            bitmap = playerBitmap;
        } else {
            bitmap = first ? playerBitmap1 : playerBitmap2;
        }

        float offset = OFFSET*POINT_SIZE*mult;
        int size = (int)(POINT_SIZE*mult*0.5f);
        int left, top;

        playerImageRect.set(0, 0, bitmap.getWidth() - 1, bitmap.getHeight() - 1);

        if (reverse && mode == FieldMode.TRAINING) {
            // reverse field view
            left = (int)(fieldRect.left + (fieldRect.width() - offset - point.getX()*mult) - size);
            top = (int)(fieldRect.top + (fieldRect.height() - offset - point.getY()*mult) - size);
        } else {
            left = (int)(fieldRect.left + offset + point.getX()*mult - size);
            top = (int)(fieldRect.top + offset + point.getY()*mult - size);
        }

        playerRect.set(left, top, left + 2*size - 1, top + 2*size - 1);
        canvas.drawBitmap(bitmap, playerImageRect, playerRect, backgroundPaint);
    }

    /**
     * The start slot shows the pause icon only while training is active and not paused; otherwise
     * it shows start. Each button uses its second bitmap while pressed.
     */
    private void drawButtons(Canvas canvas) {
        Bitmap startBitmap = null;
        Bitmap stopBitmap;

        if (active) {
            if (pause) {
                startBitmap = buttonStartPressed ? startBitmap2 : startBitmap1;
            } else {
                startBitmap = buttonStartPressed ? pauseBitmap2 : pauseBitmap1;
            }
        } else {
            startBitmap = buttonStartPressed ? startBitmap2 : startBitmap1;
        }

        stopBitmap = buttonStopPressed ? stopBitmap2 : stopBitmap1;

        canvas.drawBitmap(startBitmap, buttonImageRect, buttonStartRect, backgroundPaint);
        canvas.drawBitmap(stopBitmap, buttonImageRect, buttonStopRect, backgroundPaint);
    }

    /**
     * Baseline sits 0.3 text sizes below the row's vertical middle, which places the glyphs
     * roughly centred in the row.
     */
    private void drawText(Canvas canvas, Rect rect, String text) {

        if (text != null) {
            canvas.drawText(text, rect.left + INFO_OFFSET, rect.top + rect.height()/2 + textPaint.getTextSize()*0.3f, textPaint);
        }
    }

    /**
     * Text size equals the ring's inner height; the number is centred horizontally by its measured
     * bounds and its baseline is placed at top + size/1.2.
     */
    private void drawTimerNum(Canvas canvas, RectF rect) {
        String num = Integer.toString(timerNum);
        timerNumPaint.setTextSize(rect.height());
        Rect boundsRect = new Rect();
        timerNumPaint.getTextBounds(num, 0, num.length(), boundsRect);
        canvas.drawText(num, rect.left + (rect.width() - boundsRect.width())/2, rect.top + timerNumPaint.getTextSize()/1.2f, timerNumPaint);
    }

    /**
     * Draws the progress bar in the middle fifth of slot 4 (from 2/5 to 3/5 of its height), inset
     * INFO_OFFSET on both sides: gray track, then orange fill of width*progress, e.g. 400 px at
     * 0.25 fills 100 px.
     */
    private void drawProgress(Canvas canvas) {

        Rect progressRect = infoRects[4];

        int height = progressRect.height()/5;
        int left   = progressRect.left + INFO_OFFSET;
        int right  = progressRect.right - INFO_OFFSET;
        int top    = progressRect.top + height * 2;
        int bottom = progressRect.top + height * 2 + height - 1;

        progressRect1.set(left, top, right, bottom);
        progressRect2.set(progressRect1.left, progressRect1.top, (int)(progressRect1.left + progressRect1.width()*progress), progressRect1.bottom);

        canvas.drawRect(progressRect1, progressPaint1);
        canvas.drawRect(progressRect2, progressPaint2);
    }

    /**
     * Draws a square of half the field's shorter side centred on the field: white full disc,
     * orange wedge swept clockwise from 12 o'clock by timerProgress*360 degrees, then a gray disc
     * inset by size/10 that covers the centre and leaves a ring, and the number on top.
     */
    private void drawTimer(Canvas canvas, Rect field) {

        int size = field.height() < field.width() ? field.height() : field.width();
        size = size/2;
        int left   = field.left + (field.width()  - size)/2;
        int top    = field.top  + (field.height() - size)/2;
        int right  = (size + left);
        int bottom = (size + top);
        int add    = 0;

        RectF rectF1 = new RectF(left, top, right, bottom);
        add = size/10;
        RectF rectF2 = new RectF(rectF1.left + add, rectF1.top + add, rectF1.right - add, rectF1.bottom - add);

        canvas.drawArc(rectF1, -90, 360, true, timerPaint1);
        canvas.drawArc(rectF1, -90, timerProgress*360, true, timerPaint2);
        canvas.drawArc(rectF2, -90, 360, true, timerPaint3);
        drawTimerNum(canvas, rectF2);
    }

    /**
     * Replaces only the alpha of a parsed hex colour, keeping its red, green and blue.
     */
    private int getAlphaColor(String color, int alpha) {
        int colorInt = Color.parseColor(color);
        return Color.argb(alpha, Color.red(colorInt), Color.green(colorInt), Color.blue(colorInt));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // The clip bounds serve as the view size. When they change, the layout, line geometry,
        // grid, buttons and text size are rebuilt. setMode and setReverse force the rebuild.
        Rect rect = canvas.getClipBounds();

        // A changed clip size rebuilds everything in dependency order: contentRect, then field and
        // info rects (which set mult), lines, grid, buttons (needing buttonsRect) and text size
        // (needing infoRects).
        if (rect.left != left || rect.top != top || rect.right != right || rect.bottom != bottom) {
            left   = rect.left;
            top    = rect.top;
            right  = rect.right;
            bottom = rect.bottom;

            // setting parameters only in case field size was change

            // we can get view size as canvas full rect

            // set view content size
            contentRect.set(rect.left + getPaddingLeft(), rect.top + getPaddingTop(), rect.right - getPaddingRight(), rect.bottom - getPaddingBottom());

            // set field view
            setFieldRect();

            // Pixel sizes of the court margin, the line stroke and half that stroke.
            float offset = mult*OFFSET;
            float size   = mult*LINE_SIZE;
            float div2   = size/2;

            // set paint
            linePaint.setStrokeWidth(size);

            // Edges after the first start half a stroke beyond the corner they join, so corners
            // are filled where the thick strokes meet.
            linePoints = new float[] {
                    fieldRect.left + offset, fieldRect.top + offset, fieldRect.right - offset, fieldRect.top + offset,
                    fieldRect.right - offset, fieldRect.top + offset - div2, fieldRect.right - offset, fieldRect.bottom - offset,
                    fieldRect.right - offset + div2, fieldRect.bottom - offset, fieldRect.left + offset, fieldRect.bottom - offset,
                    fieldRect.left + offset, fieldRect.bottom - offset + div2, fieldRect.left + offset, fieldRect.top + offset - div2,
                    fieldRect.left + offset, fieldRect.top + offset + mult*FRONT_LINE, fieldRect.right - offset, fieldRect.top + offset + mult*FRONT_LINE,
                    fieldRect.left + offset, fieldRect.top + offset + mult*BACK_LINE, fieldRect.right - offset, fieldRect.top + offset + mult*BACK_LINE,
                    fieldRect.left + offset + mult*LEFT_LINE, fieldRect.top + offset, fieldRect.left + offset + mult*LEFT_LINE, fieldRect.bottom - offset,
                    fieldRect.left + offset + mult*MIDDLE_LINE, fieldRect.top + offset + mult*FRONT_LINE, fieldRect.left + offset + mult*MIDDLE_LINE, fieldRect.bottom - offset,
                    fieldRect.left + offset + mult*RIGHT_LINE, fieldRect.top + offset, fieldRect.left + offset + mult*RIGHT_LINE, fieldRect.bottom - offset,
            };

            // Lines are mirrored only vertically: y' = 2*top + height - y reflects about the
            // field's horizontal centre (top 0, height 770: y 50 becomes 720). No horizontal flip
            // is needed because the vertical lines are symmetric, 0.46 from each side and the
            // middle at 3.05 of 6.10.
            if (reverse && mode == FieldMode.TRAINING) {
                // reverse field view
                for (int i = 1; i < linePoints.length; i = i + 2) {
                    linePoints[i] = fieldRect.top*2 + fieldRect.height() - linePoints[i];
                }
            }

            // set field grid
            setFieldGrid(offset);

            // set buttons
            setButtonRect();

            // set text size
            setTextSize(infoRects[1]);
        }

        // draw background
        canvas.drawRect(contentRect, backgroundPaint);

        // draw lines
        canvas.drawLines(linePoints, linePaint);

        // Draw order sets stacking: info, current points, next points, intermediate points,
        // players, then the timer over everything.
        switch (mode) {
            case TRAINING:
                // draw buttons and text values
                if (infoVisible) {
                    drawButtons(canvas);

                    // draw text values
                    drawText(canvas, infoRects[0], text1);
                    drawText(canvas, infoRects[1], text2);
                    drawText(canvas, infoRects[2], text3);
                    drawText(canvas, infoRects[3], text4);
                    drawProgress(canvas);
                }

                if (point1.isVisible()) {
                    drawPoint(canvas, point1, pointPaint1);
                }

                if (point2.isVisible()) {
                    drawPoint(canvas, point2, pointPaint2);
                }

                if (nextPoint1.isVisible()) {
                    drawPoint(canvas, nextPoint1, nextPointPaint1);
                }

                if (nextPoint2.isVisible()) {
                    drawPoint(canvas, nextPoint2, nextPointPaint2);
                }

                if (intermediatePoints1 != null) {
                    for (Point point : intermediatePoints1) {
                        if (point.isVisible()) {
                            drawIntermediatePoint(canvas, point, pointPaint1);
                        }
                    }
                }

                if (intermediatePoints2 != null) {
                    for (Point point : intermediatePoints2) {
                        if (point.isVisible()) {
                            drawIntermediatePoint(canvas, point, pointPaint2);
                        }
                    }
                }

                if (player1.isVisible()) {
                    drawPlayer(canvas, player1, true);
                }

                if (player2.isVisible()) {
                    drawPlayer(canvas, player2, false);
                }

                if (timerActive) {
                    drawTimer(canvas, fieldRect);
                }
                break;
            case SELECT_POINT:
                // draw grid
                for(int i = 0; i < fieldGrid.getGridXCount(); i++) {
                    // Grid lines span the whole fieldRect, including the margin.
                    canvas.drawLine(fieldGrid.getGridX(i), fieldRect.top, fieldGrid.getGridX(i), fieldRect.bottom, gridPaint);
                }

                for(int i = 0; i < fieldGrid.getGridYCount(); i++) {
                    canvas.drawLine(fieldRect.left, fieldGrid.getGridY(i), fieldRect.right, fieldGrid.getGridY(i), gridPaint);
                }

                // Intermediate selection shows only the point being chosen.
                if (intermediate) {
                    if (selectFirstPoint) {
                        drawPoint(canvas, selectedPoint1, pointPaint1);
                    } else {
                        drawPoint(canvas, selectedPoint2, pointPaint2);
                    }
                } else {
                    // With two players the point not being chosen is drawn first, so the active
                    // one is on top when they overlap.
                    if (twoPlayers) {
                        if (selectFirstPoint) {
                            drawPoint(canvas, selectedPoint2, pointPaint2);
                            drawPoint(canvas, selectedPoint1, pointPaint1);
                        } else {
                            drawPoint(canvas, selectedPoint1, pointPaint1);
                            drawPoint(canvas, selectedPoint2, pointPaint2);
                        }
                    } else {
                        drawPoint(canvas, selectedPoint1, pointPaint1);
                    }
                }
                break;
        }
    }

    public void setMode(FieldMode mode) {
        this.mode = mode;
        // The layout depends on the mode, so the next onDraw rebuilds it.
        left = -1;
        invalidate();
    }

    /**
     * Switches which point the next SELECT_POINT touch moves.
     */
    public void setSelectFirstPoint(boolean selected) {
        selectFirstPoint = selected;
        invalidate();
    }

    public boolean getSelectFirstPoint() {
        return selectFirstPoint;
    }

    /**
     * Stores the flag without redrawing; it affects the player images and the selected points on
     * the next draw.
     */
    public void setTwoPlayers(boolean twoPlayers) {
        this.twoPlayers = twoPlayers;
    }

    /**
     * Passes the flag to both selected points as well.
     */
    public void setIntermediate(boolean intermediate) {
        this.intermediate = intermediate;
        selectedPoint1.setIntermediate(intermediate);
        selectedPoint2.setIntermediate(intermediate);
        invalidate();
    }

    public Point getSelectedPoint1() {
        return selectedPoint1;
    }

    /**
     * Updates the held object through Point.set instead of replacing it, so a reference from
     * getSelectedPoint1 keeps pointing at the shown point.
     */
    public void setSelectedPoint1(Point point) {
        selectedPoint1.set(point);
        invalidate();
    }

    public Point getSelectedPoint2() {
        return selectedPoint2;
    }

    public void setSelectedPoint2(Point point) {
        selectedPoint2.set(point);
        invalidate();
    }

    /**
     * Getters return the view's own point objects; callers change them in place and must call
     * invalidate themselves, since nothing here redraws for those changes.
     */
    public Point getPoint1() { return point1; }

    public Point getPoint2() {
        return point2;
    }

    public Point getNextPoint1() { return nextPoint1; }

    public Point getNextPoint2() {
        return nextPoint2;
    }

    public Point getPlayer1() { return player1; }

    public Point getPlayer2() {
        return player2;
    }

    /**
     * Keeps the list reference as given, without redrawing; null turns drawing of these points
     * off.
     */
    public void setIntermediatePoints1(List<Point> points) { this.intermediatePoints1 = points; }

    public void setIntermediatePoints2(List<Point> points) { this.intermediatePoints2 = points; }

    /**
     * When training stops with the info panel hidden, the listener is asked to show it again.
     */
    public void setActive(boolean active) {
        this.active = active;

        if (this.active == false && this.infoVisible == false && this.onButtonsClick != null) {
            onButtonsClick.onShowInfo();
        }

        invalidate();
    }

    public boolean getActive() {
        return this.active;
    }



    /**
     * Pausing with the info panel hidden also asks the listener to show it.
     */
    public void setPause(boolean pause) {
        this.pause = pause;

        if (this.pause == true && this.infoVisible == false && this.onButtonsClick != null) {
            onButtonsClick.onShowInfo();
        }

        invalidate();
    }

    public boolean getPause() {
        return this.pause;
    }

    /**
     * Every activation or deactivation restarts the ring at 0 and the number at TIMER_COUNT.
     */
    public void setTimerActive(boolean active) {
        this.timerActive = active;
        this.timerProgress = 0;
        this.timerNum = TIMER_COUNT;
        invalidate();
    }

    /**
     * Clamps progress to 0..1 and derives the number as floor((1 - p) / 0.2) + 1, kept in 1..5: p
     * 0 gives 6, clamped to 5; p 0.3 gives 3 + 1 = 4; p 1 gives 1. It does not redraw, so callers
     * invalidate after it.
     */
    public void setTimerProgress(float progress) {
        if (progress > 1) {
            this.timerProgress = 1;
        } else if (progress < 0) {
            this.timerProgress = 0;
        } else {
            this.timerProgress = progress;
        }

        // count down from TIMER_COUNT to 1 while progress grows

        this.timerNum = (int)((1 - this.timerProgress)/(1f/TIMER_COUNT));
        this.timerNum++;

        if (timerNum < 1) {
            this.timerNum = 1;
        } else if (timerNum > TIMER_COUNT) {
            this.timerNum = TIMER_COUNT;
        }
    }

    public boolean getTimerActive() {
        return this.timerActive;
    }

    /**
     * Text setters only store the string; it appears on the next redraw.
     */
    public void setText1(String text) {
        this.text1 = text;
    }

    public void setText2(String text) {
        this.text2 = text;
    }

    public void setText3(String text) {
        this.text3 = text;
    }

    public void setText4(String text) {
        this.text4 = text;
    }

    /**
     * Read only by setTextSize during a layout rebuild.
     */
    public void setMaxText(String text) {
        this.maxText = text;
    }

    /**
     * Out-of-range values are clamped to 0..1 before redrawing.
     */
    public void setProgress(float progress) {
        if (progress > 1) {
            this.progress = 1;
        } else if (progress < 0) {
            this.progress = 0;
        } else {
            this.progress = progress;
        }

        invalidate();
    }

    public float getProgress() {
        return this.progress;
    }

    public void setInfoVisible(boolean infoVisible) {
        this.infoVisible = infoVisible;
        invalidate();
    }

    public boolean getInfoVisible() {
        return this.infoVisible;
    }

    /**
     * Does not invalidate. The lines are mirrored when onDraw next rebuilds the layout, which this
     * forces.
     */
    public void setReverse(boolean reverse) {
        this.reverse = reverse;
        left = -1;
    }

    public boolean getReverse() {
        return this.reverse;
    }

    /**
     * In SELECT_POINT, down, move and up snap to the nearest grid lines and convert back to court
     * units; other actions there, and all touches in TRAINING, continue to the button handling
     * below. Example: snapped x 355, fieldRect.left 0, margin 50 and mult 100 give (355 - 50)/100
     * = 3.05, the inverse of drawPoint's regular mapping.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (mode) {
            case TRAINING:
                break;
            case SELECT_POINT:
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                    case MotionEvent.ACTION_MOVE:
                    case MotionEvent.ACTION_UP:
                        float x = fieldGrid.getNearGridX(event.getX());
                        float y = fieldGrid.getNearGridY(event.getY());
                        float offset = mult*OFFSET;

                        x -= fieldRect.left;
                        y -= fieldRect.top;
                        x -= offset;
                        y -= offset;

                        // mult is 0 until the first layout, so this skips the division before the
                        // view has been sized.
                        if (mult != 0) {
                            if (selectFirstPoint) {
                                selectedPoint1.setXY(x / mult, y / mult);
                            } else {
                                selectedPoint2.setXY(x / mult, y / mult);
                            }
                        }
                        invalidate();
                        return true;
                }
                break;
            default:
                return gestureDetector.onTouchEvent(event);
        }

        // Pressed flags follow the finger: true while a down or move lies in the button, false
        // once it leaves or lifts.
        if (infoVisible) {
            if(pointInButton(buttonStartRect, event.getX(), event.getY())) {
                buttonStartPressed = event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_MOVE;
            } else {
                buttonStartPressed = false;
            }
            if(pointInButton(buttonStopRect, event.getX(), event.getY())) {
                buttonStopPressed  = event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_MOVE;
            } else {
                buttonStopPressed = false;
            }
        }

        // Every release asks for the info to be shown. With the info hidden it returns at once, so
        // the touch that reveals the panel never reaches the detector and cannot also trigger
        // start or stop.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            if (onButtonsClick != null) {
                if (infoVisible == false) {
                    onButtonsClick.onShowInfo();
                    return true;
                } else {
                    onButtonsClick.onShowInfo();
                }
            }
        }

        invalidate();
        // The detector turns the event sequence into onSingleTapUp calls for the buttons.
        return gestureDetector.onTouchEvent(event);
    }

    /**
     * Returning true accepts the gesture, which the detector needs in order to report the
     * following single tap.
     */
    @Override
    public boolean onDown(MotionEvent e) {
        return true;
    }

    @Override
    public void onShowPress(MotionEvent e) {

    }

    /**
     * A tap in TRAINING on a visible button calls start or stop and consumes the tap; otherwise
     * TRAINING falls through to the SELECT_POINT case and returns false.
     */
    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        float x = e.getX();
        float y = e.getY();

        switch (mode) {
            case TRAINING:
                if (infoVisible) {
                    if (pointInButton(buttonStartRect, x, y)) {
                        if (onButtonsClick != null) {
                            onButtonsClick.onStartClick();
                        }
                        return true;
                    }
                    if(pointInButton(buttonStopRect, x, y)) {
                        if (onButtonsClick != null) {
                            onButtonsClick.onStopClick();
                        }
                        return true;
                    }
                }
            case SELECT_POINT:
                return false;
        }
        return false;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        return false;
    }

    @Override
    public void onLongPress(MotionEvent e) {
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        return false;
    }
}
