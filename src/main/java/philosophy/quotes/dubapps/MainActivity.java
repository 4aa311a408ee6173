/*
 * Reads class names from R.array.launcher_classes and turns each into its manifest label through
 * PackageManager. The names stay in classNames, so a tap at position n starts the class at index
 * n. Titles and names stay aligned because every name adds exactly one title.
 */
package philosophy.quotes.dubapps;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

/**
 * The launcher: lists the top-level screens named in R.array.launcher_classes, each under its
 * manifest label, and opens the one tapped. It is also the parent that Up leads to.
 */
public class MainActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {
    private String[] classNames;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.classNames = getResources().getStringArray(R.array.launcher_classes);
        List<CharSequence> titles = new ArrayList<>();
        PackageManager packageManager = getPackageManager();
        for (String className : this.classNames) {
            try {
                // ComponentName pairs the name with this app's package, so each entry must be a
                // fully qualified activity class.
                titles.add(packageManager.getActivityInfo(new ComponentName(this, className), 0).loadLabel(packageManager));
            } catch (PackageManager.NameNotFoundException e) {
                // An undeclared class shows its raw name; tapping it then fails in startActivity
                // with ActivityNotFoundException.
                titles.add(className);
            }
        }
        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
        list.setOnItemClickListener(this);
        setContentView(list);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The position indexes classNames directly and relies on the adapter holding one title per
        // name.
        startActivity(new Intent().setClassName(this, this.classNames[position]));
    }
}
