/*
 * Launch activity for this package; all behavior comes from ActMain.
 */
package com.youth.sgfunnyquotes;

import android.os.Bundle;

import com.youth.sg.ActMain;

public class ProjectActivity extends ActMain {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    } 
}
