/*
 * Takes text shared to the app through ACTION_SEND with type text/plain, cuts a part out of it
 * according to the device's system language, and shows the result in an indefinite Snackbar on the
 * activity's content view. Any exception while cutting, such as a missing marker phrase, ends in
 * the generic error Snackbar instead.
 */
package com.pelnotra.android.activity;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.snackbar.Snackbar;
import com.pelnotra.android.R;

public class ReceiveActivity extends AppCompatActivity
{
    private static final String TAG = ReceiveActivity.class.getSimpleName();
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        Intent intent = getIntent();
        String action = intent.getAction();
        String type = intent.getType();
        View view = findViewById(android.R.id.content);
        
        if (Intent.ACTION_SEND.equals(action) && type != null)
        {
            if ("text/plain".equals(type))
            {
                String sharedText = intent.getStringExtra(Intent.EXTRA_TEXT);
                
                try
                {
                    // Resources.getSystem() gives the device-wide locale rather than one set for
                    // this app. Languages other than tr, en and ru fall through the switch, so
                    // their text is shown unchanged.
                    String lang = Resources.getSystem().getConfiguration().locale.getLanguage();
                    Log.e(TAG, "lang: " + lang);
                    Log.e(TAG, "sharedText: " + sharedText);
                    
                    switch (lang)
                    {
                        case "tr":
                            sharedText = sharedText.replaceAll("'ten", "").split("parçasını bulmak için")[0];
                            break;
                        
                        case "en":
                            sharedText = sharedText.split("by ")[1].split("\\. https://")[0]
                                    + sharedText.split("by")[0].split("Shazam to discover")[1];
                            break;
                        
                        case "ru":
                            sharedText = sharedText.replaceAll("- ", "").split("\\. https://")[0].split("открытие на Shazam: ")[1];
                            break;
                    }
                    
                    Snackbar
                            .make(view, sharedText, Snackbar.LENGTH_INDEFINITE)
                            .show();
                    
                    Log.e(TAG, "sharedText: " + sharedText);
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                    // A text of another form, or none, is not dropped without a word.
                    Snackbar
                            .make(view, R.string.msj_something_went_wrong, Snackbar.LENGTH_INDEFINITE)
                            .show();
                }
            }
        }
    }
}
