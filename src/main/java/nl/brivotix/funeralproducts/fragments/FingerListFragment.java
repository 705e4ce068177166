/*
 * One page of the finger picker. newInstance stores the hand number in the fragment's arguments,
 * and onCreate turns it into that hand's five Finger values and their names. A tap reports the
 * chosen finger's index to the hosting activity through FingerClickListener. mFingers is filled in
 * step with the shown names, so a list position indexes it.
 */
package nl.brivotix.funeralproducts.fragments;

import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.fragment.app.ListFragment;

import java.util.ArrayList;
import java.util.List;

import nl.brivotix.funeralproducts.interfaces.FingerClickListener;
import nl.brivotix.funeralproducts.models.Finger;

/**
 * Lists the fingers of one hand; a tap passes the finger's index to the activity.
 */
public class FingerListFragment extends ListFragment {

    private static final String ARG_HAND = "hand";
    /**
     * Also the stride between the two hands in the Finger enum's ordering.
     */
    private static final int FINGERS_PER_HAND = 5;

    private List<Finger> mFingers = new ArrayList<>();

    /**
     * @param hand 0 for the left hand, 1 for the right hand
     */
    public static FingerListFragment newInstance(int hand) {
        FingerListFragment fragment = new FingerListFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_HAND, hand);
        // Stored in the arguments rather than in a field, so the hand survives the system
        // recreating the fragment.
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        int hand = getArguments().getInt(ARG_HAND);
        List<String> fingerNames = new ArrayList<>();
        for (int i = 0; i < FINGERS_PER_HAND; i++) {
            // The enum must list five left-hand fingers followed by five right-hand ones. For
            // example, hand 1 with i = 2 gives ordinal 7, the right hand's third entry.
            Finger finger = Finger.values()[hand * FINGERS_PER_HAND + i];
            mFingers.add(finger);
            fingerNames.add(getString(finger.getStringResourceId()));
        }
        setListAdapter(new ArrayAdapter<>(requireContext(), android.R.layout.simple_list_item_1, fingerNames));
    }

    /**
     * The hosting activity must implement FingerClickListener, or this cast throws a
     * ClassCastException. The finger's getIndex value is sent, not the list position.
     */
    @Override
    public void onListItemClick(ListView listView, View view, int position, long id) {
        ((FingerClickListener) requireActivity()).onFingerSelected(mFingers.get(position).getIndex());
    }
}
