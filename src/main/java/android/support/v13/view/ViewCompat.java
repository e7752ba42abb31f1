/*
 * Routes drag-and-drop calls to the framework method that matches the running platform level. One
 * implementation of interface c is chosen when the class is initialised and stored in the static
 * field a, and the three public static methods only forward to it. Before N, starting a drag falls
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
     * Three overloads of a, told apart by their parameter lists: start a drag and return its
     * result, cancel the current drag, and replace the drag shadow.
     */
    interface c {
        public boolean a(View view, ClipData data,
                                                 View.DragShadowBuilder shadowBuilder, Object myLocalState, int flags);
        public void a(View view);
        public void a(View view, View.DragShadowBuilder shadowBuilder);
    }

    /**
     * Pre-N implementation. Only starting a drag has a framework counterpart here, so the other
     * two overloads return without effect.
     */
    private static final class b implements c {
        @Override
        public final boolean a(View view, ClipData data, View.DragShadowBuilder shadowBuilder, Object myLocalState, int flags) {
            return view.startDrag(data, shadowBuilder, myLocalState, flags);
        }

        @Override
        public final void a(View view) {
            // Nothing to do
        }

        @Override
        public final void a(View view, View.DragShadowBuilder shadowBuilder) {
            // Nothing to do
        }
    }

    /**
     * N-and-later implementation, which forwards each overload to the View method with the same
     * purpose.
     */
    private static final class a implements c {
        @Override
        public final boolean a(View view, ClipData data, View.DragShadowBuilder shadowBuilder, Object myLocalState, int flags) {
            return view.startDragAndDrop(data, shadowBuilder, myLocalState, flags);
        }

        @Override
        public final void a(View view) {
            view.cancelDragAndDrop();
        }

        @Override
        public final void a(View view, View.DragShadowBuilder shadowBuilder) {
            view.updateDragShadow(shadowBuilder);
        }
    }

    /**
     * Assigned exactly once, in the static block below, and read by every public method, so the
     * version check runs once per process rather than on each call.
     */
    static c a;
    static {
        if (BuildCompat.isAtLeastN())
            a = new a();
        else
            a = new b();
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
        return a.a(view, data, shadowBuilder, myLocalState, flags);
    }

    /**
     * Cancel ongoing drag-and-drop operation (N and later).
     */
    public static void cancelDragAndDrop(View view) {
        a.a(view);
    }

    /**
     * Update the drag shadow of ongoing drag-and-drop operation (N and later)
     */
    public static void updateDragShadow(View view, View.DragShadowBuilder shadowBuilder) {
        a.a(view, shadowBuilder);
    }

    /**
     * Private so that the class is used only through its static methods.
     */
    private ViewCompat() {}
}
