package com.jalvotra.badmintoncourttraining;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ActionMode;
import android.view.View;
import android.widget.ListView;

import com.jalvotra.badmintoncourttraining.train.Point;

import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Field;

/** What the tests share: the host's sound, a look at private view state, taps and waiting. */
final class TestSupport {

    /** Robolectric's MediaPlayer plays a data source only once it knows it: the host's part. */
    static void registerSound() {
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(150, 0));
    }

    @SuppressWarnings("unchecked")
    static <T> T get(Object object, String name) {
        for (Class<?> c = object.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field field = c.getDeclaredField(name);
                field.setAccessible(true);
                return (T) field.get(object);
            } catch (NoSuchFieldException ignore) {
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("no field " + name);
    }

    /** Draws the view once, as the screen does, so that it lays out its parts. */
    static void draw(View view) {
        view.draw(new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888)));
    }

    static void tap(View view, float x, float y) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        ShadowLooper.idleMainLooper();
    }

    static void tapButton(BadmintonField field, String rectName) {
        Rect rect = get(field, rectName);
        tap(field, rect.exactCenterX(), rect.exactCenterY());
    }

    /** Lets real time pass while the main looper runs what the app's threads post. */
    static void waitMillis(long millis) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            ShadowLooper.idleMainLooper();
        }
    }

    static Point point(float x, boolean intermediate) {
        Point point = new Point(x, 1f);
        point.setIntermediate(intermediate);
        return point;
    }

    /** Taps an item of the list's action mode; a long press on the row starts the mode first. */
    static void longPressAction(ListView list, int row, int itemId) {
        if (get(list, "mChoiceActionMode") == null)
            list.setItemChecked(row, true);
        ActionMode mode = get(list, "mChoiceActionMode");
        mode.getMenu().performIdentifierAction(itemId, 0);
    }
}
