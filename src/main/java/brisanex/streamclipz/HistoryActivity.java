/*
 * Shows the saved download history as a plain list of titles and reopens the clip screen for the
 * entry tapped. The JSON array stored under "history" in the streamclipz.history preferences is
 * read with Gson into HistoryItem objects; their titles feed the list's adapter, and the same
 * array, indexed by the clicked position, supplies the link, title and screenshot extras for
 * InClipActivity.
 */
package brisanex.streamclipz;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

public class HistoryActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // InClipActivity saves the history newest first, so it is listed in its saved order.
        String historyobject = getSharedPreferences("streamclipz.history", MODE_PRIVATE).getString("history", "[]");
        // With nothing saved, the default "[]" gives an empty array, so the list just shows no
        // rows.
        final HistoryItem[] items = new Gson().fromJson(historyobject, HistoryItem[].class);
        List<String> titles = new ArrayList<>();
        for (HistoryItem item : items) {
            titles.add(item.title);
        }
        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent clip = new Intent(HistoryActivity.this, InClipActivity.class);
                // The clicked position is a valid index into items because the titles were added
                // in the array's own order.
                clip.putExtra("link", items[position].link);
                clip.putExtra("title", items[position].title);
                clip.putExtra("screenshot", items[position].screenshot);
                startActivity(clip);
            }
        });
        setContentView(list);
    }
}
