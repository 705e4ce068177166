/*
 * Supplies the finger picker's pager with two pages, one FingerListFragment per hand, with the
 * page position used as the hand number. FragmentPagerAdapter keeps the fragments it has made and
 * calls getItem only for a page that has none yet.
 */
package nl.brivotix.funeralproducts.adapters;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import nl.brivotix.funeralproducts.fragments.FingerListFragment;

/**
 * The pages behind the finger picker's tabs: one per hand.
 */
public class FingerPickerSectionsPagerAdapter extends FragmentPagerAdapter {

    private static final int HAND_COUNT = 2;

    public FingerPickerSectionsPagerAdapter(FragmentManager fragmentManager) {
        super(fragmentManager);
    }

    @Override
    public Fragment getItem(int position) {
        // Position 0 gives the left hand and 1 the right, matching newInstance's argument.
        return FingerListFragment.newInstance(position);
    }

    @Override
    public int getCount() {
        return HAND_COUNT;
    }
}
