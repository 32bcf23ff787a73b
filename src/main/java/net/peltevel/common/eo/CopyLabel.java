/*
 * A read-only, selectable text label built on EditText that keeps the text selection action menu
 * from showing and reports selection changes. On API 29 and up the selection callback clears every
 * menu item. Below that, the callback records the current selection, shows the selection handles
 * through reflection on TextView's editor and declines the action mode, then sets a flag so the
 * next onSelectionChanged puts the recorded range back. Every touch release is forwarded to
 * ChatList.labelClick, and a registered OnTextSelectionListener learns whether the whole text is
 * selected.
 */
package net.peltevel.common.eo;

import android.content.Context;
import android.os.Build;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import net.peltevel.chat.ChatList;

public class CopyLabel extends EditText {
    /**
     * One-shot flag set by the pre-29 callback; the next onSelectionChanged consumes it to reapply
     * selectStart..selectEnd instead of notifying the listener.
     */
    private boolean isActionUp = false;
    private int selectStart = 0;
    private int selectEnd = 0;
    private OnTextSelectionListener mOnTextSelectionListener = null;

    public CopyLabel(Context context) {
        super(context);

        this.setTextIsSelectable(true);
        if (Build.VERSION.SDK_INT >= 29) {
            this.setCustomSelectionActionModeCallback(new ActionMode.Callback2() {
                @Override
                public boolean onCreateActionMode(ActionMode actionMode, Menu menu) {
                    // The action mode still starts, but with an empty menu, both when created and
                    // on every prepare.
                    menu.clear();
                    return true;
                }

                @Override
                public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
                    menu.clear();
                    return true;
                }

                @Override
                public boolean onActionItemClicked(ActionMode actionMode, MenuItem menuItem) {
                    return false;
                }

                @Override
                public void onDestroyActionMode(ActionMode actionMode) {
                }
            });
        } else {
            this.setCustomSelectionActionModeCallback(new ActionMode.Callback() {
                @Override
                public boolean onCreateActionMode(ActionMode actionMode, Menu menu) {
                    // Saved here so onSelectionChanged can reapply this range once the action mode
                    // has been declined.
                    selectStart = getSelectionStart();
                    selectEnd = getSelectionEnd();
                    try {
                        Field mEditor = TextView.class.getDeclaredField("mEditor");
                        mEditor.setAccessible(true);
                        Object mEditorObject = mEditor.get(CopyLabel.this);

                        // 显示选择控制柄，不弹出菜单
                        Method getSelectionController = Class.forName("android.widget.Editor").getDeclaredMethod("getSelectionController");
                        getSelectionController.setAccessible(true);
                        Object selectionController = getSelectionController.invoke(mEditorObject);
                        Method show = selectionController.getClass().getDeclaredMethod("show");
                        show.invoke(selectionController);

                        // 手动控制菜单隐藏显示
                        setHasTransientState(true);
                    } catch (Exception e) {
                    }
                    isActionUp = true;
                    // Returning false stops the action mode, so no menu appears.
                    return false;
                }

                @Override
                public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
                    return false;
                }

                @Override
                public boolean onActionItemClicked(ActionMode actionMode, MenuItem menuItem) {
                    return false;
                }

                @Override
                public void onDestroyActionMode(ActionMode actionMode) {
                }
            });
        }

        this.setOnTouchListener(new OnTouchListener() {
            public boolean onTouch(View v, MotionEvent ev) {
                //ACTION_UP

                if (ev.getAction() == MotionEvent.ACTION_UP) {
                    ChatList.labelClick(v);
                }
                // Returning false leaves the event unconsumed, so the EditText still handles long
                // presses and selection.
                return false;
            }

        });
    }

    /**
     * 是否可编辑
     */
    @Override
    protected boolean getDefaultEditable() {
        // Reporting not editable keeps the EditText from acting as an input field, while
        // setTextIsSelectable still allows selecting.
        return false;
    }

    /**
     * 当设置 TextView "可选择" 时，长按后会触发该方法。
     */
    @Override
    protected void onSelectionChanged(int selStart, int selEnd) {
        super.onSelectionChanged(selStart, selEnd);
        // The change that follows the declined action mode is overridden with the saved range, and
        // the listener is not told about it.
        if (this.isActionUp) {
            this.isActionUp = false;
            setSelection(selectStart, selectEnd);
            return;
        }
        if (mOnTextSelectionListener == null) {
            return;
        }
        String selectText = getText().toString();
        // Gives 1 only when the range covers the full text, e.g. text "abc" with 0..3; an empty
        // text with 0..0 also gives 1.
        int isAllSelect = selStart == 0 && selEnd == selectText.length() ? 1 : 0;
        mOnTextSelectionListener.onChanged(isAllSelect);
    }

    public void hideCursor() {
        // From API 29 no handles are shown through reflection, so there is nothing to hide.
        if (Build.VERSION.SDK_INT >= 29) {
            return;
        }
        try {
            Field mEditor = TextView.class.getDeclaredField("mEditor");
            mEditor.setAccessible(true);
            Object mEditorObject = mEditor.get(CopyLabel.this);
            Method getSelectionController = Class.forName("android.widget.Editor").getDeclaredMethod("getSelectionController");
            getSelectionController.setAccessible(true);
            Object selectionController = getSelectionController.invoke(mEditorObject);
            // Counterpart of the show call in onCreateActionMode; any reflection error is ignored.
            Method hide = selectionController.getClass().getDeclaredMethod("hide");
            hide.invoke(selectionController);
        } catch (Exception e) {

        }
    }

    public interface OnTextSelectionListener {
        void onChanged(int isAll);
    }

    public boolean isAttachListener() {
        // True once a listener has been set and not reset to null.
        boolean result = (mOnTextSelectionListener == null) ? false : true;
        return result;
    }

    public void setOnTextSelectionListener(OnTextSelectionListener listener) {
        mOnTextSelectionListener = listener;
    }
}
