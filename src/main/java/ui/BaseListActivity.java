/*
 * Gives subclasses a full-screen ListView whose rows come from getItems().
 */
package ui;

import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;

/**
 * Shows getItems() in a list; each row is the item's toString (items.ListItem gives its text).
 */
public abstract class BaseListActivity extends AppCompatActivity {
    /**
     * Untyped, so any object can be a row.
     */
    private final ArrayList items = new ArrayList();
    private ArrayAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The adapter wraps the items list itself, so changes to it show only after
        // notifyDataSetChanged on getAdapter(), which is null until onCreate runs.
        adapter = new ArrayAdapter(this, android.R.layout.simple_list_item_1, items);
        ListView listView = new ListView(this);
        listView.setAdapter(adapter);
        setContentView(listView);
    }

    public final ArrayList getItems() {
        return items;
    }

    public final ArrayAdapter getAdapter() {
        return adapter;
    }
}
