/*
 * Routes drag-and-drop calls to the framework method that matches the running platform level. One
 * implementation of ViewCompatImpl is chosen when the class is initialised and stored in the static
 * field IMPL, and the three public static methods only forward to it. Before N, starting a drag falls
 * back to View.startDrag, and cancelling a drag or updating its shadow does nothing.
 */
package android.support.v13.view;

import android.annotation.TargetApi;
import android.content.ClipData;
import android.support.annotation.RequiresApi;
import android.support.v4.os.BuildCompat;
import android.view.View;

@TargetApi(13)
@RequiresApi(13)
public class ViewCompat extends android.support.v4.view.ViewCompat {
    /**
     * The three drag-and-drop calls: start a drag and return its result, cancel the current
     * drag, and replace the drag shadow.
     */
    interface ViewCompatImpl {
        public boolean startDragAndDrop(View view, ClipData data,
                                                 View.DragShadowBuilder shadowBuilder, Object myLocalState, int flags);
        public void cancelDragAndDrop(View view);
        public void updateDragShadow(View view, View.DragShadowBuilder shadowBuilder);
    }

    /**
     * Pre-N implementation. Only starting a drag has a framework counterpart here, so the other
     * two calls return without effect.
     */
    private static final class BaseViewCompatImpl implements ViewCompatImpl {
        @Override
        public final boolean startDragAndDrop(View view, ClipData data, View.DragShadowBuilder shadowBuilder, Object myLocalState, int flags) {
            return view.startDrag(data, shadowBuilder, myLocalState, flags);
        }

        @Override
        public final void cancelDragAndDrop(View view) {
            // Nothing to do
        }

        @Override
        public final void updateDragShadow(View view, View.DragShadowBuilder shadowBuilder) {
            // Nothing to do
        }
    }

    /**
     * N-and-later implementation, which forwards each call to the View method with the same
     * purpose.
     */
    private static final class Api24ViewCompatImpl implements ViewCompatImpl {
        @Override
        public final boolean startDragAndDrop(View view, ClipData data, View.DragShadowBuilder shadowBuilder, Object myLocalState, int flags) {
            return view.startDragAndDrop(data, shadowBuilder, myLocalState, flags);
        }

        @Override
        public final void cancelDragAndDrop(View view) {
            view.cancelDragAndDrop();
        }

        @Override
        public final void updateDragShadow(View view, View.DragShadowBuilder shadowBuilder) {
            view.updateDragShadow(shadowBuilder);
        }
    }

    /**
     * Assigned exactly once, in the static block below, and read by every public method, so the
     * version check runs once per process rather than on each call.
     */
    static ViewCompatImpl IMPL;
    static {
        if (BuildCompat.isAtLeastN())
            IMPL = new Api24ViewCompatImpl();
        else
            IMPL = new BaseViewCompatImpl();
    }

    /**
     * Starts a drag and drop operation with the given data.
     * On Android N and later this uses <code>View.startDragAndDrop</code>,
     * on earlier versions <code>View.startDrag</code>.
     *
     * @param view The view to be the source of the drag and drop
     * @param data Data to be made available to all drop targets
     * @param shadowBuilder Defines and controls drag shadow view image
     * @param myLocalState Arbitrary, drag-source-specific data to be made available to all drop targets
     * @param flags Control options for the drag and drop operation
     * @return the result of the underlying framework call
     */
    public static boolean startDragAndDrop(View view, ClipData data,
                                           View.DragShadowBuilder shadowBuilder, Object myLocalState, int flags) {
        return IMPL.startDragAndDrop(view, data, shadowBuilder, myLocalState, flags);
    }

    /**
     * Cancel ongoing drag-and-drop operation (N and later).
     */
    public static void cancelDragAndDrop(View view) {
        IMPL.cancelDragAndDrop(view);
    }

    /**
     * Update the drag shadow of ongoing drag-and-drop operation (N and later)
     */
    public static void updateDragShadow(View view, View.DragShadowBuilder shadowBuilder) {
        IMPL.updateDragShadow(view, shadowBuilder);
    }

    /**
     * Private so that the class is used only through its static methods.
     */
    private ViewCompat() {}
}
