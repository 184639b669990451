/*
 * A clickable view with a selectable background that calls its listener on every invalidate and
 * every drawable-state refresh, such as a press-state change.
 */
package ru.telrira.drugs.view;

import android.content.Context;
import android.view.View;

import app.notify.Dimens;

public class RedrawNotifyingView extends View {

    private InvalidateListener listener;

    public RedrawNotifyingView(Context context, InvalidateListener listener) {
        super(context);

        // The listener is set before the background and clickable state are applied, since both
        // overrides below call it without a null check.
        this.listener = listener;
        setBackgroundResource(Dimens.selectableBackground);
        setClickable(true);
    }

    /**
     * принудительная перерисовка представления
     */
    @Override
    public void invalidate() {
        super.invalidate();

        listener.onInvalidated();
    }

    @Override
    public void refreshDrawableState() {
        super.refreshDrawableState();

        listener.onInvalidated();
    }

    public interface InvalidateListener {
        void onInvalidated();
    }
}
