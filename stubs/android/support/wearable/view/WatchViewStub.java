// Stand-in for the wearable support library's WatchViewStub, which no registry serves:
// a FrameLayout that shows the views declared inside it and hands itself to the
// OnLayoutInflatedListener once they are in place. Only what MainActivity calls.
package android.support.wearable.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class WatchViewStub extends FrameLayout {

	public interface OnLayoutInflatedListener {
		void onLayoutInflated(WatchViewStub stub);
	}

	public WatchViewStub(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	// The declared views are inflated with the stub itself, so they are in place already.
	public void setOnLayoutInflatedListener(OnLayoutInflatedListener listener) {
		listener.onLayoutInflated(this);
	}
}
