/*
 * Extends ItemTouchHelper's simple callback so a left swipe reveals buttons painted behind a row
 * instead of removing it. onChildDraw asks the subclass for a row's buttons once per position,
 * caches them in buttonsBuffer, paints them from the right edge leftward and limits how far the
 * row moves. onSwiped then records the opened position in swipedPos and makes that row's cached
 * buttons the active ones. A touch listener on the RecyclerView sends taps inside the open row to
 * a gesture detector, which tests each button's last painted region, and it closes the row on a
 * press elsewhere.
 */
package com.welmetix.welmetix.internal;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.welmetix.welmetix.internal.logs.NVLogger;
import com.welmetix.welmetix.utilities.UIUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Swipe a row to the left to open buttons under it. The row stays open until one of its buttons
 * is tapped or the user taps elsewhere. The helper attaches itself to the RecyclerView.
 */
public abstract class SwipeHelper extends ItemTouchHelper.SimpleCallback {
    private final String TAG = "NV-SH";
    private RecyclerView recyclerView;
    /**
     * Buttons of the open row only. They are replaced on each swipe and emptied when the row
     * closes or a button fires.
     */
    private List<UnderlayButton> buttons = new ArrayList<>();
    // Buttons of each row drawn so far, by adapter position.
    private HashMap<Integer, List<UnderlayButton>> buttonsBuffer = new HashMap<>();
    /**
     * A negative value means no row is open. The touch listener does nothing then.
     */
    private int swipedPos = -1;
    private int buttonWidth;
    private GestureDetector gestureDetector;

    @SuppressLint("ClickableViewAccessibility")
    public SwipeHelper(Context context, RecyclerView recyclerView) {
        // Drag flags are 0 and the swipe flag is LEFT, so rows cannot be dragged and only leftward
        // swipes are reported.
        super(0, ItemTouchHelper.LEFT);
        this.recyclerView = recyclerView;
        // Every button is 80 dp wide. The same width sets the swipe threshold, the travel limit
        // and the painted rectangles.
        this.buttonWidth = new UIUtils(context).dpToPx(80);
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                // Only the open row's buttons are tested, each against the rectangle from its last
                // paint. The first hit stops the loop.
                for (UnderlayButton button : buttons) {
                    if (button.onClick(e.getX(), e.getY())) {
                        // The row is gone or changed, so its buttons are dropped.
                        swipedPos = -1;
                        buttons = new ArrayList<>();
                        buttonsBuffer.clear();
                        break;
                    }
                }
                return true;
            }
        });
        recyclerView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent e) {
                try {
                    // The listener always returns false, so the RecyclerView and ItemTouchHelper
                    // still get every event and this code only observes.
                    if (swipedPos < 0) return false;
                    RecyclerView.ViewHolder swipedHolder = SwipeHelper.this.recyclerView.findViewHolderForAdapterPosition(swipedPos);
                    // An open row scrolled off screen has no holder. Events then pass untouched
                    // and the row stays open.
                    if (swipedHolder == null) return false;
                    Rect rect = new Rect();
                    swipedHolder.itemView.getGlobalVisibleRect(rect);
                    // Only the vertical band of the open row is checked, in raw screen coordinates
                    // to match getGlobalVisibleRect. Inside it the detector sees the whole
                    // gesture. Outside it, a press closes the row.
                    if (rect.top < e.getRawY() && rect.bottom > e.getRawY()) {
                        gestureDetector.onTouchEvent(e);
                    } else if (e.getAction() == MotionEvent.ACTION_DOWN) {
                        closeSwipedRow();
                    }
                } catch (Exception ex) {
                    NVLogger.nv_log(NVLogger.LogLevel.ERROR, TAG, "Error1 = " + ex, 0);
                }
                return false;
            }
        });
        // Attaching comes last, after every field the callbacks read has been set.
        new ItemTouchHelper(this).attachToRecyclerView(recyclerView);
    }

    /**
     * Adds the buttons to show under the swiped row.
     */
    public abstract void instantiateUnderlayButton(RecyclerView.ViewHolder viewHolder, List<UnderlayButton> underlayButtons);

    @Override
    public boolean onMove(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder, @NonNull RecyclerView.ViewHolder target) {
        return false;
    }

    @Override
    public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int direction) {
        int pos = viewHolder.getAdapterPosition();
        int previousPos = swipedPos;
        swipedPos = pos;
        // The buttons cached by onChildDraw during this swipe become the active ones. The cache is
        // cleared so other rows ask the subclass again the next time they are drawn.
        List<UnderlayButton> rowButtons = buttonsBuffer.get(pos);
        buttons = rowButtons != null ? rowButtons : new ArrayList<UnderlayButton>();
        buttonsBuffer.clear();
        // Only one row stays open: the one opened before is drawn back in place.
        if (previousPos >= 0 && previousPos != pos && recyclerView.getAdapter() != null) {
            recyclerView.getAdapter().notifyItemChanged(previousPos);
        }
    }

    @Override
    public float getSwipeThreshold(@NonNull RecyclerView.ViewHolder viewHolder) {
        // Half a button width, as a fraction of the row width.
        int rowWidth = viewHolder.itemView.getWidth();
        // For example, with buttonWidth 240 px and a row 1080 px wide the threshold is
        // 0.5*240/1080, about 0.11, so passing about 120 px opens the row. A row not laid out yet
        // has width 0 and uses 0.5.
        return rowWidth > 0 ? 0.5f * buttonWidth / rowWidth : 0.5f;
    }

    @Override
    public void onChildDraw(@NonNull Canvas c, @NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
        int pos = viewHolder.getAdapterPosition();
        float translationX = dX;
        // A holder without an adapter position stores that negative value, which the touch
        // listener reads as no open row. Nothing is drawn for it.
        if (pos < 0) {
            swipedPos = pos;
            return;
        }
        // Buttons are painted only while the row is shifted left by a swipe. A row at rest or
        // being dragged gets none.
        if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE && dX < 0) {
            try {
                List<UnderlayButton> rowButtons = buttonsBuffer.get(pos);
                if (rowButtons == null) {
                    rowButtons = new ArrayList<>();
                    instantiateUnderlayButton(viewHolder, rowButtons);
                    buttonsBuffer.put(pos, rowButtons);
                }
                // The row moves no further than the width of its buttons.
                translationX = Math.max(dX, -rowButtons.size() * buttonWidth);
                View itemView = viewHolder.itemView;
                float right = itemView.getRight();
                // The first button added sits at the right edge and each later one is placed to
                // its left.
                for (UnderlayButton button : rowButtons) {
                    float left = right - buttonWidth;
                    button.onDraw(c, new RectF(left, itemView.getTop(), right, itemView.getBottom()), pos);
                    right = left;
                }
            } catch (Exception e) {
                NVLogger.nv_log(NVLogger.LogLevel.ERROR, TAG, "Error2 = " + e, 0);
            }
        }
        // The clamped value is passed on, so the item view moves only as far as the buttons reach.
        super.onChildDraw(c, recyclerView, viewHolder, translationX, dY, actionState, isCurrentlyActive);
    }

    /**
     * The open state is reset before the redraw. buttonsBuffer is kept, and onSwiped clears it on
     * the next swipe.
     */
    private void closeSwipedRow() {
        int pos = swipedPos;
        swipedPos = -1;
        buttons = new ArrayList<>();
        if (pos >= 0 && recyclerView.getAdapter() != null) recyclerView.getAdapter().notifyItemChanged(pos);
    }

    /**
     * One button under a swiped row: a colour (a colour value, 0 is transparent) with the icon
     * centred, or the text when there is no icon.
     */
    public static class UnderlayButton {
        private final String TAG = "NV-SH";
        private String text;
        private int imageResId;
        private int color;
        private int pos;
        private RectF clickRegion;
        private UnderlayButtonClickListener clickListener;
        private Resources resources;
        private Drawable icon;

        public UnderlayButton(String text, int imageResId, int color, UnderlayButtonClickListener clickListener, Resources resources) {
            this.text = text;
            this.imageResId = imageResId;
            this.color = color;
            this.clickListener = clickListener;
            this.resources = resources;
        }

        /**
         * A button never painted has no region and cannot be hit. The listener gets the adapter
         * position recorded at the last paint.
         */
        public boolean onClick(float x, float y) {
            if (clickRegion != null && clickRegion.contains(x, y)) {
                clickListener.onClick(pos);
                return true;
            }
            return false;
        }

        public void onDraw(Canvas c, RectF rect, int pos) {
            Paint paint = new Paint();
            paint.setColor(color);
            c.drawRect(rect, paint);
            try {
                // The icon is loaded once and then reused. If loading fails the icon stays null
                // and the text is drawn instead.
                if (imageResId != 0 && icon == null) icon = resources.getDrawable(imageResId, null);
            } catch (Exception e) {
                NVLogger.nv_log(NVLogger.LogLevel.ERROR, TAG, "Error3 = " + e, 0);
            }
            if (icon != null) {
                // The icon fills 40% of the shorter side. For example, a 240x180 rectangle gives a
                // 72 px square centred in it.
                int size = (int) (Math.min(rect.width(), rect.height()) * 0.4f);
                int left = (int) (rect.centerX() - size / 2f), top = (int) (rect.centerY() - size / 2f);
                icon.setBounds(left, top, left + size, top + size);
                icon.draw(c);
            } else if (text != null) {
                paint.setColor(Color.WHITE);
                paint.setAntiAlias(true);
                paint.setTextSize(14 * resources.getDisplayMetrics().scaledDensity);
                paint.setTextAlign(Paint.Align.CENTER);
                // ascent is negative, so subtracting half of descent plus ascent moves the
                // baseline down and centres the text vertically.
                c.drawText(text, rect.centerX(), rect.centerY() - (paint.descent() + paint.ascent()) / 2, paint);
            }
            // The region and position are saved after painting, so onClick tests what is actually
            // on screen.
            clickRegion = rect;
            this.pos = pos;
        }
    }

    public interface UnderlayButtonClickListener {
        void onClick(int pos);
    }
}
