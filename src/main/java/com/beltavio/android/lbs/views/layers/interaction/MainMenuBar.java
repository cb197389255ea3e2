/*
 * A vertical bar with a menu button on top and, below it, a white column of entry buttons that
 * starts hidden and that the button toggles. Subclasses fill the column through addEntry, and
 * every entry closes the column before running its action. Visibility changes are queued with post
 * and applied later on the UI thread, while isMenuOpen reads the column's visibility as it is at
 * the moment of the call.
 */
package com.beltavio.android.lbs.views.layers.interaction;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.Button;
import android.widget.LinearLayout;

import com.beltavio.android.lbs.R;

/**
 * The main menu: a button that opens and closes the list of entries, which the screen's own menu
 * class adds with {@link #addEntry}. Its changes may be asked for on any thread.
 */
public class MainMenuBar extends LinearLayout {
    private final LinearLayout entries;

    public MainMenuBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        Button menu = new Button(context);
        menu.setText(R.string.menu);
        // The toggle reads the visibility at click time, and because setMenuOpen is posted, the
        // new state appears only after the queued runnable runs.
        menu.setOnClickListener(v -> setMenuOpen(!isMenuOpen()));
        addView(menu, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        entries = new LinearLayout(context);
        entries.setOrientation(VERTICAL);
        entries.setBackgroundColor(Color.WHITE);
        entries.setVisibility(GONE);
        addView(entries, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    /** An entry that closes the menu and runs the action. */
    protected void addEntry(String title, final Runnable action) {
        Button entry = new Button(getContext());
        entry.setText(title);
        entry.setOnClickListener(v -> {
            // The close is queued before the action runs, so the column ends closed even if the
            // action opens it again synchronously or throws.
            setMenuOpen(false);
            action.run();
        });
        entries.addView(entry);
    }

    public void setMenuVisible(boolean visible) {
        // Posting lets this be called from any thread, with the change applied on the UI thread.
        post(() -> setVisibility(visible ? VISIBLE : GONE));
    }

    public boolean isMenuOpen() {
        return entries.getVisibility() == VISIBLE;
    }

    public void setMenuOpen(boolean open) {
        post(() -> entries.setVisibility(open ? VISIBLE : GONE));
    }

    /**
     * Only the entry column is closed; the bar's own visibility is left as it was.
     */
    public void reset() {
        setMenuOpen(false);
    }
}
