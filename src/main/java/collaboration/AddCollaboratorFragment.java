/*
 * Lets the user search the portal's users or groups for collaborators and shows the matches in a
 * list. The fragment and its CollaboratorAdapter share state: the adapter's listType ("users" or
 * "groups") picks what is searched, and its collaborators array is what the list shows. Every text
 * edit and every radio change runs search with the trimmed text, and an empty query clears the
 * list without a request. onAttach has to run before onCreateView, because the view is wired to
 * the adapter that onAttach creates.
 */
package collaboration;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RadioGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.melterio.collaboration.CollaborationActivity;

import app.download.ApiClient;
import app.toast.CustomToast;

import it.fastcloud.drive.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The add screen: the portal's users or groups that match the typed text, and a typed address that
 * none of them has as an external collaborator. A tap goes through CollaboratorAdapter's add
 * request. Back returns to the collaborators list.
 */
public class AddCollaboratorFragment extends Fragment implements CollaborationActivity.CollaborationListener {

    public CollaborationActivity activity;
    public CollaboratorAdapter adapter;
    public EditText searchText;
    public RecyclerView collaboratorsRecycler;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        activity = (CollaborationActivity) context;
        // An adapter from an earlier attach is reused, so it keeps its list type and results; only
        // its activity is pointed at the new context.
        if (adapter == null)
            adapter = new CollaboratorAdapter(activity, this);
        adapter.activity = activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_add_collaborator, container, false);
        searchText = root.findViewById(R.id.collaboratorSearchTxt);
        collaboratorsRecycler = root.findViewById(R.id.collaboratorsRv);
        collaboratorsRecycler.setAdapter(adapter);
        RadioGroup typeGroup = root.findViewById(R.id.collaboratorTypeGroup);
        // The radio choice is set from the adapter's list type before the listener is installed,
        // so restoring it does not start a search.
        typeGroup.check(adapter.listType.equals("users") ? R.id.searchUsers : R.id.searchGroups);
        typeGroup.setOnCheckedChangeListener((group, checkedId) -> {
            adapter.listType = checkedId == R.id.searchUsers ? "users" : "groups";
            search(searchText.getText().toString().trim());
        });
        searchText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                search(s.toString().trim());
            }
        });
        updateVisibility();
        return root;
    }

    /**
     * Asks the portal for the users or groups that match; an e-mail address that none of them has
     * is added as an external entry.
     */
    public void search(String query) {
        // Text that was only whitespace arrives here empty after trimming, so it also clears the
        // list without a request.
        if (query.isEmpty()) {
            show(new JSONArray());
            return;
        }
        ApiClient.searchCollaborators(query, adapter.listType, new ApiClient.ApiCallback<JSONArray>(activity) {
            @Override
            public void onSuccess(JSONArray found) throws JSONException {
                boolean listed = false;
                // Each result's email is compared without regard to case; a result with no email
                // cannot match, because the query is not empty here.
                for (int i = 0; i < found.length(); i++)
                    listed |= query.equalsIgnoreCase(found.getJSONObject(i).optString("email"));
                if (!listed && Patterns.EMAIL_ADDRESS.matcher(query).matches())
                    found.put(new JSONObject().put("type", "external").put("email", query).put("frequentlyUsed", false));
                show(found);
            }

            @Override
            public void onError(Exception e) {
                CustomToast.create(activity, e.getLocalizedMessage()).show();
            }
        });
    }

    public void show(JSONArray found) {
        adapter.collaborators = found;
        adapter.notifyDataSetChanged();
        updateVisibility();
    }

    public void updateVisibility() {
        // The list is hidden when the adapter has no items, for example after an empty query or a
        // search with no results.
        collaboratorsRecycler.setVisibility(adapter.getItemCount() == 0 ? View.GONE : View.VISIBLE);
    }

    public void onCollaboratorSelected() {
        activity.hideKeyboard(searchText);
    }

    @Override
    public void onBackPressed() {
        activity.showMainFragment();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return false;
    }
}
