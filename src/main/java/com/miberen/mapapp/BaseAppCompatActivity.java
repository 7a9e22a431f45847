/*
 * Declares an empty abstract subclass of AppCompatActivity, so subclasses get AppCompatActivity
 * behaviour unchanged.
 */
package com.miberen.mapapp;

import androidx.appcompat.app.AppCompatActivity;

public abstract class BaseAppCompatActivity extends AppCompatActivity {
}
