/*
 * Builds the list of people a consultation can be for and returns the one tapped. The first row is
 * the current user under a fixed label, with currentId as phrCode. FamilyTask then fetches the
 * family in the background and appends one row per relation. add grows choices and the adapter's
 * labels together, so a list position indexes the result Intent directly. The service's context is
 * set to the application context before the fetch starts.
 */
package com.cyvofen.im;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.cyvofen.im.model.RelationDto;
import com.cyvofen.im.service.biz.ChatMessageService;

import java.util.ArrayList;
import java.util.List;

/**
 * Asks whom the consultation is for: the user (extra "currentId") or one of the family that the
 * server lists. The choice goes back with RESULT_OK as the extras name, alias, phrCode, age and
 * gender.
 */
public class IMFamilyActivity extends Activity {

    /**
     * Entry i is the result Intent for row i of the adapter. Only add should change this list or
     * the adapter, or rows and results drift apart.
     */
    private final List<Intent> choices = new ArrayList<Intent>();
    private ArrayAdapter<String> adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.im_select_family);
        setContentView(R.layout.im_family_activity_layout);

        String currentId = getIntent().getStringExtra("currentId");
        // The adapter must exist before add(self) runs, because add writes the label into it.
        adapter = new ArrayAdapter<String>(this, R.layout.im_family_list_item, R.id.im_family_list_item_name);
        Intent self = new Intent();
        self.putExtra("name", getString(R.string.im_select_family_self));
        self.putExtra("phrCode", currentId);
        add(self);

        ListView list = (ListView) findViewById(R.id.im_select_family_list);
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The tap returns the Intent at the same index as the row, then finishes.
                setResult(RESULT_OK, choices.get(position));
                finish();
            }
        });

        ChatMessageService.getInstance().setContext(getApplicationContext());
        new FamilyTask().execute(currentId);
    }

    private void add(Intent choice) {
        choices.add(choice);
        String alias = choice.getStringExtra("alias");
        // The label is the alias when there is one, else the name. The self row has no alias, so
        // it shows the fixed string.
        adapter.add(alias != null ? alias : choice.getStringExtra("name"));
    }

    private class FamilyTask extends AsyncTask<String, Integer, List<RelationDto>> {

        @Override
        protected List<RelationDto> doInBackground(String... params) {
            return ChatMessageService.getInstance().remoteFamily(params[0]);
        }

        @Override
        protected void onPostExecute(List<RelationDto> family) {
            // With no answer, the self row stays the only choice.
            if (family == null) {
                return;
            }
            for (RelationDto relation : family) {
                Intent choice = new Intent();
                choice.putExtra("name", relation.getName());
                choice.putExtra("alias", relation.getRelationAlias());
                choice.putExtra("phrCode", relation.getPersonId());
                // Age travels as a String, not an int.
                choice.putExtra("age", String.valueOf(relation.getAge()));
                choice.putExtra("gender", relation.getGenderName());
                add(choice);
            }
        }
    }
}
