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

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.melterio.collaboration.CollaborationActivity;

import it.fastcloud.drive.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The add screen: the typed address is offered as an external collaborator, and a tap on it goes
 * through CollaboratorAdapter's add request. Back returns to the collaborators list.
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
     * An e-mail address becomes one external entry; anything else lists nothing.
     */
    public void search(String query) {
        JSONArray found = new JSONArray();
        try {
            if (Patterns.EMAIL_ADDRESS.matcher(query).matches())
                found.put(new JSONObject().put("type", "external").put("email", query).put("frequentlyUsed", false));
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
        adapter.collaborators = found;
        adapter.notifyDataSetChanged();
        updateVisibility();
    }

    public void updateVisibility() {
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
