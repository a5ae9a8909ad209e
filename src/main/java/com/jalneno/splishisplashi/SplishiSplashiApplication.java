/*
 * Application class that only runs the base onCreate.
 */
package com.jalneno.splishisplashi;

import android.app.Application;

public class SplishiSplashiApplication extends Application
{
    public void onCreate()
    {
        super.onCreate();
    }   
}
