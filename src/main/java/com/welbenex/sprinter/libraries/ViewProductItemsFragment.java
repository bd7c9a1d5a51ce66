/*
 * Shows one status column of a product's items. position picks a status from the host
 * ViewProductItems activity's filters, and refreshData builds a cursor from the activity's data
 * for that status, filtered by status and tags, and shows it through MyItemsAdapter. The filter
 * object, the data and the API helper belong to the activity and are shared by every fragment.
 */
package com.welbenex.sprinter.libraries;

import android.app.Activity;
import android.database.MatrixCursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.welbenex.sprinter.R;
import com.welbenex.sprinter.ViewProductItems;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
* Lists the product's items for the status at this fragment's position
*
*/
public final class ViewProductItemsFragment extends Fragment {
    public int position = 0;
    public ListView listview;

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.view_product_items_list, null);
        ViewProductItems activity = (ViewProductItems)this.getActivity();
        this.listview = (ListView)view.findViewById(R.id.listItems);
        // The host must be a ViewProductItems, which handles item clicks and the context menu.
        this.listview.setOnItemClickListener(activity.itemClickListener);
        activity.registerForContextMenu(this.listview);
        refreshData();
        return view;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (getArguments() != null) {
            position = getArguments().getInt("position");
        }
        // Runs before any view exists, so with listview still null it only updates the shared
        // filter and builds the cursor; onCreateView calls it again to fill the list.
        refreshData();
    }

    public void refreshData() {
        ViewProductItems activity = (ViewProductItems)getActivity();
        if(activity != null && activity.filters != null) {
            if(activity.cursorFilter == null) {
                activity.cursorFilter = new JSONObject();
            }
            try {
                String status = activity.filters.get(position);
                // cursorFilter is a single object on the activity, so each refresh overwrites its
                // status and tags with this fragment's values before building the cursor.
                activity.cursorFilter.put("status", status);
                if(activity.tagFilter != null) {
                    activity.cursorFilter.put("tags", activity.tagFilter);
                } else {
                    activity.cursorFilter.remove("tags");
                }
                JSONArray currentData = activity.data.optJSONArray(status);
                if(currentData != null) {
                    int index = 0, top = 0;
                    if(this.listview != null) {
                        // Saves the first visible row and its pixel offset so the new adapter
                        // opens at the same scroll place: row 12 scrolled 30 px up is restored as
                        // index 12, top -30.
                        index = this.listview.getFirstVisiblePosition();
                        View v = this.listview.getChildAt(0);
                        top = (v == null) ? 0 : v.getTop();
                    }
                    // number is given as the id column, which is why the adapter maps _id to the
                    // item number view.
                    MatrixCursor c = activity.api.jsonArrayToMatrixCursor(currentData, new String[]{"number", "type", "title", "description", "tags", "who", "what", "why"}, "number", activity.cursorFilter);
                    if(c != null) {
                        MyItemsAdapter adapter = new MyItemsAdapter(activity, c,
                                new String[]{"title", "_id"},
                                new int[]{R.id.listitemItemTitle, R.id.listitemItemNumber});
                        if(this.listview != null) {
                            this.listview.setAdapter(adapter);
                            this.listview.setSelectionFromTop(index, top);
                        }
                        adapter.notifyDataSetChanged();
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
