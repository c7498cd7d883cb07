/*
 * Inflates the about screen's layout and keeps its root and its single text view; inflate is the
 * only way to get an instance.
 */
package binding;

import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.prilelia.synccal.R;

/**
 * View binding of res/layout/about.xml.
 */
public final class AboutBinding {
    private final LinearLayout rootView;
    public final TextView aboutText;

    private AboutBinding(LinearLayout rootView) {
        this.rootView = rootView;
        aboutText = rootView.findViewById(R.id.about_text);
    }

    public LinearLayout getRoot() {
        return rootView;
    }

    /**
     * The cast requires the layout's root element to be a LinearLayout.
     */
    public static AboutBinding inflate(LayoutInflater inflater) {
        return new AboutBinding((LinearLayout) inflater.inflate(R.layout.about, null, false));
    }
}
