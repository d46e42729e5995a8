/*
 * Shows a settings screen with a list of category rows. Tapping a row adds that category's
 * fragment over the content area with slide animations and a back-stack entry, hides the list and
 * changes the title. Back, from the system or from the header icon, pops one entry and restores
 * the list and title after a short delay, or closes the activity with an exit animation when
 * nothing is stacked. The activity itself is the click listener for every row, so onClick
 * dispatches on the view id.
 */
package com.pelnotra.android.activity;

import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.preference.PreferenceManager;

import com.pelnotra.android.R;
import com.pelnotra.android.fragment.AudioSettingsFragment;
import com.pelnotra.android.fragment.GeneralSettingsFragment;
import com.pelnotra.android.fragment.VKSettingsFragment;
import com.pelnotra.android.helper.Helper;

public class SettingsActivity extends AppCompatActivity implements View.OnClickListener
{
    private Helper helper;
    private SharedPreferences pref;
    private FragmentManager fragmentManager;
    private FragmentTransaction fragmentTransaction;
    
    private ImageView back;
    private TextView title;
    private LinearLayout list;
    private LinearLayout vkSettings;
    private LinearLayout audioSettings;
    private LinearLayout generalSettings;
    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        helper = Helper.getInstance(this);
        // The theme and window flag are set before super.onCreate and setContentView so that the
        // window and the inflated views pick them up.
        setTheme(R.style.SettingsActivityDarkTheme);
        
        setWindowFlag();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lay_activity_settings);
        
        initComponents();
        
        // The VK row stays GONE, taking no space, unless the stored vk_enable preference is true.
        // A missing key counts as false.
        vkSettings.setVisibility(pref.getBoolean("vk_enable", false) ? View.VISIBLE : View.GONE);
        
        setOnClickListeners(back, vkSettings, audioSettings, generalSettings);
        setActionBarTextColor(true);
    }
    
    private void setOnClickListeners(View... views)
    {
        for (View view : views)
        {
            view.setOnClickListener(this);
        }
    }
    
    private void initComponents()
    {
        pref = PreferenceManager.getDefaultSharedPreferences(this);
        fragmentManager = getSupportFragmentManager();
        
        back = findViewById(R.id.ic_settings_back);
        title = findViewById(R.id.title);
        list = findViewById(R.id.list);
        vkSettings = findViewById(R.id.vk_settings);
        audioSettings = findViewById(R.id.audio_settings);
        generalSettings = findViewById(R.id.general_settings);
    }
    
    private void setWindowFlag()
    {
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
    }
    
    /**
     * Passing true clears every system UI visibility flag, which leaves the default bar icons.
     * Passing false sets the light status bar and light navigation bar flags on API 23 and up, and
     * changes nothing on older versions.
     */
    public void setActionBarTextColor(boolean isLightTheme)
    {
        View decorView = getWindow().getDecorView();
        
        if (isLightTheme)
        {
            decorView.setSystemUiVisibility(0);
        }
        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
        }
    }
    
    @Override
    public void onBackPressed()
    {
        if (fragmentManager.getBackStackEntryCount() > 0)
        {
            // popBackStack runs asynchronously and plays the pop animations. The list and title
            // come back 250 ms later on the main thread rather than at once.
            fragmentManager.popBackStack();
            
            new Handler().postDelayed(() -> {
                list.setVisibility(View.VISIBLE);
                title.setText(R.string.txt_settings);
            }, 250);
        }
        else
        {
            finish();
            // The enter animation is 0 (none), while R.anim.exit plays on the activity being
            // closed.
            overridePendingTransition(0, R.anim.exit);
        }
    }
    
    @Override
    public void onClick(View v)
    {
        int id = v.getId();
        switch (id)
        {
            case R.id.ic_settings_back:
                // The header back icon goes through onBackPressed, so it pops fragments and closes
                // the screen exactly as the system back does.
                onBackPressed();
                break;
            case R.id.vk_settings:
                fragmentTransaction = fragmentManager.beginTransaction();
                // The four animations are enter and exit for this add, then popEnter and popExit
                // for when the entry is popped.
                fragmentTransaction.setCustomAnimations(R.anim.enter_from_right, R.anim.exit_to_left, R.anim.enter_from_left, R.anim.exit_to_right);
                // add keeps the list underneath instead of replacing it, which is why the list is
                // hidden separately. The class simple name serves as both the tag and the
                // back-stack name.
                fragmentTransaction.add(R.id.content, new VKSettingsFragment(), VKSettingsFragment.class.getSimpleName());
                fragmentTransaction.addToBackStack(VKSettingsFragment.class.getSimpleName());
                fragmentTransaction.commit();
                // INVISIBLE keeps the list's space and stops its rows from taking taps while the
                // fragment is shown.
                list.setVisibility(View.INVISIBLE);
                title.setText(R.string.txt_vkontakte);
                break;
            case R.id.audio_settings:
                fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.setCustomAnimations(R.anim.enter_from_right, R.anim.exit_to_left, R.anim.enter_from_left, R.anim.exit_to_right);
                fragmentTransaction.add(R.id.content, new AudioSettingsFragment(), AudioSettingsFragment.class.getSimpleName());
                fragmentTransaction.addToBackStack(AudioSettingsFragment.class.getSimpleName());
                fragmentTransaction.commit();
                list.setVisibility(View.INVISIBLE);
                title.setText(R.string.txt_audio);
                break;
            case R.id.general_settings:
                fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.setCustomAnimations(R.anim.enter_from_right, R.anim.exit_to_left, R.anim.enter_from_left, R.anim.exit_to_right);
                fragmentTransaction.add(R.id.content, new GeneralSettingsFragment(), GeneralSettingsFragment.class.getSimpleName());
                fragmentTransaction.addToBackStack(GeneralSettingsFragment.class.getSimpleName());
                fragmentTransaction.commit();
                list.setVisibility(View.INVISIBLE);
                title.setText(R.string.txt_general);
                break;
        }
    }
}
