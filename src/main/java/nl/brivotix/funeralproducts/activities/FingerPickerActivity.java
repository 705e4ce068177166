package nl.brivotix.funeralproducts.activities;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import nl.brivotix.funeralproducts.R;
import nl.brivotix.funeralproducts.adapters.FingerPickerSectionsPagerAdapter;
import nl.brivotix.funeralproducts.interfaces.FingerClickListener;
import nl.brivotix.funeralproducts.services.PreferenceService;

/**
 * Lets the user choose which finger to scan for the current case
 */
public class FingerPickerActivity extends ActivityBase implements FingerClickListener {

    static private final int REQUEST_SCANNER = 1;

    private Toolbar mToolbar;
    private ViewPager mViewPager;
    private FingerPickerSectionsPagerAdapter mSectionsPagerAdapter;
    private TabLayout mTabLayout;

    private long mCaseId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setSupportActionBar(mToolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.title_activity_finger_picker);

        // Create the adapter that returns the fragments for the sections of the activity.
        mSectionsPagerAdapter = new FingerPickerSectionsPagerAdapter(getSupportFragmentManager());

        // Set up the ViewPager with the sections adapter.
        mViewPager.setAdapter(mSectionsPagerAdapter);
        mViewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(mTabLayout));
        mTabLayout.addOnTabSelectedListener(new TabLayout.ViewPagerOnTabSelectedListener(mViewPager));

        PreferenceService preferenceService = new PreferenceService(this);
        mCaseId = preferenceService.getLong(PreferenceService.CURRENT_CASE_ID);
    }

    /**
     * Required override from ActivityBase
     */
    @Override
    void initiateLayoutViews() {
        mViewPager = findViewById(R.id.container);
        mTabLayout = findViewById(R.id.tabs);
        mToolbar = findViewById(R.id.toolbar);
    }

    /**
     * Click event
     */
    @Override
    public void onClick(View view) {
        view.getId();
    }

    /**
     * Finger selected event
     */
    @Override
    public void onFingerSelected(int index) {
        Log.d("FINGER", "Finger " + index + " selected.");

        Intent intent = new Intent(this, FingerPrintScannerActivity.class);
        intent.putExtra(FingerPrintScannerActivity.EXTRA_FINGER_INDEX, index);
        startActivityForResult(intent, REQUEST_SCANNER);
    }

    /**
     * Activity result listener
     *
     * @param requestCode   Calling entity
     * @param resultCode    Result code
     * @param data          Result data
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_SCANNER: {
                // RESULT_DONE from the scanner: navigate up
                if (resultCode == CasePreviewActivity.RESULT_DONE) {
                    super.onSupportNavigateUp();
                }
            }
        }
    }

    /**
     * Alternate back press
     */
    @Override
    public void onBackPressed() {
        finish();
    }

    /**
     * Alternate home back press
     */
    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    /**
     * Required override from ActivityBase
     */
    @Override
    int getActivityLayout() {
        return R.layout.activity_finger_picker;
    }

    @Override
    void onConnectivityChanged(boolean isConnected) {

    }

    /**
     * Required override from ActivityBase
     */
    @Override
    int getActivityMenu() {
        return 0; // 0 = no menu
    }
}
