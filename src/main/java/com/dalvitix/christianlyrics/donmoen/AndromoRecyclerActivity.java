package com.dalvitix.christianlyrics.donmoen;

import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Base of the dashboard: lists the sections of getActivityClasses() by title, and opens the one
 * chosen as its andromo://&lt;Class&gt; link would.
 */
public abstract class AndromoRecyclerActivity extends AppCompatActivity {

    public abstract String[] getActivityClasses();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dashboard_main);
        final String[] sections = getActivityClasses();
        // The layout must hold a DetachingRecyclerView under sectionList, or the cast fails.
        DetachingRecyclerView list = (DetachingRecyclerView) findViewById(R.id.sectionList);
        list.setLayoutManager(new LinearLayoutManager(this));
        list.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                // ViewHolder is abstract, hence the empty anonymous subclass around the inflated
                // row.
                return new RecyclerView.ViewHolder(LayoutInflater.from(parent.getContext())
                        .inflate(android.R.layout.simple_list_item_1, parent, false)) {
                };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                // A missing string makes getIdentifier return 0 and setText fail, so every section
                // name needs its title string.
                final String section = sections[position];
                // Each section's title is the string <Class>_activity_title.
                ((TextView) holder.itemView).setText(getResources().getIdentifier(
                        section + "_activity_title", "string", getPackageName()));
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        IntentUtils.openAppUri(AndromoRecyclerActivity.this, Uri.parse("andromo://" + section));
                    }
                });
            }

            @Override
            public int getItemCount() {
                return sections.length;
            }
        });
    }
}
